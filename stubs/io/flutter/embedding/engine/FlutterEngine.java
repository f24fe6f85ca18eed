/*
 * Stand-in for Flutter's engine: no Dart VM runs. l() gives the Dart executor, whose j() is the
 * binary messenger that the channels are registered on.
 */
package io.flutter.embedding.engine;

import m3.b_2;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();

    public DartExecutor l() {
        return dartExecutor;
    }

    public static final class DartExecutor {
        private final b_2 messenger = new b_2();

        public b_2 j() {
            return messenger;
        }
    }
}
