/*
 * Stand-in for the Flutter embedding's host activity (obfuscated a3.j_2). There is no Dart VM
 * here: on create it makes a FlutterEngine and hands it to q, where the app registers its
 * channels; whoever plays the Dart side calls them through the engine's messenger.
 */
package a3;

import android.app.Activity;
import android.os.Bundle;
import io.flutter.embedding.engine.FlutterEngine;

public class j_2 extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine();
        q(flutterEngine);
    }

    /** Configures the engine; subclasses register their channels here. */
    public void q(FlutterEngine flutterEngine) {
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }
}
