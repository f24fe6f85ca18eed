#!/usr/bin/env python3
"""Writes the small plain ONNX models and the OCR dictionary under src/main/assets/models.

They are stand-ins for the trained models: each computes its output from its input by colour.
Detector: each slot is one 64x64 cell of the 640x640 letterbox; its score is the cell's maximum of
one channel. Classifier: softmax over distances of the crop's mean colour to one colour per
phase. OCR det: text probability rises with brightness. OCR rec: each 8-pixel column step is
classed by its colour (blank for dark or grey, one character per bright colour).
Run: python3 tools/gen_models.py
"""
import os
import struct

OUT = os.path.join(os.path.dirname(__file__), "..", "src", "main", "assets", "models")


def varint(n):
    out = b""
    n &= (1 << 64) - 1
    while True:
        b = n & 0x7F
        n >>= 7
        if n:
            out += bytes([b | 0x80])
        else:
            return out + bytes([b])


def field(num, wire, payload):
    key = varint(num << 3 | wire)
    if wire == 0:
        return key + varint(payload)
    if wire == 5:
        return key + struct.pack("<f", payload)
    if isinstance(payload, str):
        payload = payload.encode()
    return key + varint(len(payload)) + payload


def tensor(name, dims, values, dtype=1):
    fmt = {1: "<%df", 7: "<%dq"}[dtype]
    msg = b"".join(field(1, 0, d) for d in dims) + field(2, 0, dtype) + field(8, 2, name)
    return msg + field(9, 2, struct.pack(fmt % len(values), *values))


def attr(name, value):
    msg = field(1, 2, name)
    if isinstance(value, float):
        return msg + field(2, 5, value) + field(20, 0, 1)
    if isinstance(value, int):
        return msg + field(3, 0, value) + field(20, 0, 2)
    return msg + b"".join(field(8, 0, v) for v in value) + field(20, 0, 7)


def node(op, inputs, outputs, **attrs):
    msg = b"".join(field(1, 2, i) for i in inputs) + b"".join(field(2, 2, o) for o in outputs)
    return msg + field(4, 2, op) + b"".join(field(5, 2, attr(k, v)) for k, v in attrs.items())


def value_info(name, elem_type, dims):
    shape = b"".join(field(1, 2, field(2, 2, d) if isinstance(d, str) else field(1, 0, d)) for d in dims)
    return field(1, 2, name) + field(2, 2, field(1, 2, field(1, 0, elem_type) + field(2, 2, shape)))


def model(path, nodes, inits, inputs, outputs):
    graph = b"".join(field(1, 2, n) for n in nodes) + field(2, 2, "g")
    graph += b"".join(field(5, 2, t) for t in inits)
    graph += b"".join(field(11, 2, value_info(*i)) for i in inputs)
    graph += b"".join(field(12, 2, value_info(*o)) for o in outputs)
    data = field(1, 0, 8) + field(7, 2, graph) + field(8, 2, field(1, 2, "") + field(2, 0, 13))
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "wb") as f:
        f.write(data)


def prototype_layer(prefix, colors, scale):
    """Weights and bias that score each colour by scale * -(squared distance) up to a constant."""
    weights = [2 * scale * colors[k][c] for c in range(3) for k in range(len(colors))]
    bias = [-scale * sum(v * v for v in color) for color in colors]
    return [tensor(prefix + "_w", [3, len(colors)], weights), tensor(prefix + "_b", [len(colors)], bias)]


# Detector slots: (cell row, cell col, channel 0=R 1=G 2=B, class id).
SLOTS = [(3, 2, 0, 0), (3, 7, 0, 0), (5, 4, 1, 1), (4, 5, 2, 4), (6, 5, 2, 8)]


def detector():
    boxes, classes, index = [], [], []
    for row, col, channel, class_id in SLOTS:
        boxes += [col * 64, row * 64, col * 64 + 64, row * 64 + 64]
        classes.append(class_id)
        index.append(channel * 100 + row * 10 + col)
    k = len(SLOTS)
    nodes = [
        node("Cast", ["images"], ["x"], to=1),
        node("MaxPool", ["x"], ["cells"], kernel_shape=[64, 64], strides=[64, 64]),
        node("Reshape", ["cells", "flat_shape"], ["flat"]),
        node("Gather", ["flat", "slot_index"], ["picked"], axis=0),
        node("Reshape", ["picked", "score_shape"], ["scores"]),
        node("Concat", ["boxes", "scores", "classes"], ["output0"], axis=2),
    ]
    inits = [
        tensor("flat_shape", [1], [300], 7), tensor("slot_index", [k], index, 7),
        tensor("score_shape", [3], [1, k, 1], 7),
        tensor("boxes", [1, k, 4], boxes), tensor("classes", [1, k, 1], classes),
    ]
    model(os.path.join(OUT, "yolo_det_fp16.onnx"), nodes, inits,
          [("images", 10, [1, 3, 640, 640])], [("output0", 1, [1, k, 6])])


# Classifier colours (r, g, b in 0..1) by class id: 0 ban, 1 cheer, 2 other, 3 pick, 4-9 r1-r6,
# 10 start, 11 wait_for_ban, 12 wait_for_pick.
PHASE_COLORS = [(1, 1, 0), (1, 0, 1), (0.5, 0.5, 0.5), (0, 1, 0), (1, 1, 1), (0.5, 1, 0), (0, 1, 0.5),
                (0.5, 1, 0.5), (1, 1, 0.5), (0.5, 1, 1), (0, 1, 1), (1, 0.5, 0), (0, 0.5, 1)]


def classifier():
    nodes = [
        node("Cast", ["images"], ["x"], to=1),
        node("ReduceMean", ["x"], ["mean"], axes=[2, 3], keepdims=0),
        node("MatMul", ["mean", "cls_w"], ["dot"]),
        node("Add", ["dot", "cls_b"], ["logits"]),
        node("Softmax", ["logits"], ["probs"], axis=1),
        node("Reshape", ["probs", "out_shape"], ["output0"]),
    ]
    model(os.path.join(OUT, "yolo_cls_fp16.onnx"), nodes,
          prototype_layer("cls", PHASE_COLORS, 20.0) + [tensor("out_shape", [1], [len(PHASE_COLORS)], 7)],
          [("images", 10, [1, 3, 64, 64])], [("output0", 1, [len(PHASE_COLORS)])])


def ocr_det():
    nodes = [
        node("ReduceMean", ["x"], ["mean"], axes=[1], keepdims=1),
        node("Mul", ["mean", "gain"], ["scaled"]),
        node("Add", ["scaled", "offset"], ["logit"]),
        node("Sigmoid", ["logit"], ["sigmoid_0.tmp_0"]),
    ]
    model(os.path.join(OUT, "ppocrv6_tiny_det_onnx", "inference.onnx"), nodes,
          [tensor("gain", [1], [4.0]), tensor("offset", [1], [3.0])],
          [("x", 1, [1, 3, "H", "W"])], [("sigmoid_0.tmp_0", 1, [1, 1, "H", "W"])])


# Characters by colour; the rec input planes are b, g, r in -1..1 and class 0 (blank) is grey.
CHARACTERS = ["酒", "吞", "童", "子", "茨", "木", "大"]
CHAR_COLORS = [(-1, -1, 1), (-1, 1, -1), (1, -1, -1), (-1, 1, 1), (1, -1, 1), (1, 1, -1), (1, 1, 1)]


def ocr_rec():
    colors = [(0, 0, 0)] + CHAR_COLORS + [(9, 9, 9)]  # the last class is the appended space
    nodes = [
        node("AveragePool", ["x"], ["steps"], kernel_shape=[48, 8], strides=[48, 8]),
        node("Squeeze", ["steps", "axis2"], ["squeezed"]),
        node("Transpose", ["squeezed"], ["per_step"], perm=[0, 2, 1]),
        node("MatMul", ["per_step", "rec_w"], ["dot"]),
        node("Add", ["dot", "rec_b"], ["logits"]),
        node("Softmax", ["logits"], ["softmax_0.tmp_0"], axis=2),
    ]
    model(os.path.join(OUT, "ppocrv6_tiny_rec_onnx", "inference.onnx"), nodes,
          prototype_layer("rec", colors, 5.0) + [tensor("axis2", [1], [2], 7)],
          [("x", 1, [1, 3, 48, "W"])], [("softmax_0.tmp_0", 1, [1, "T", len(colors)])])
    with open(os.path.join(OUT, "ppocrv6_tiny_rec_onnx", "inference.yml"), "w") as f:
        f.write("PostProcess:\n  name: CTCLabelDecode\n  character_dict:\n")
        f.write("".join("  - %s\n" % c for c in CHARACTERS))


if __name__ == "__main__":
    detector()
    classifier()
    ocr_det()
    ocr_rec()
