#!/usr/bin/python3
"""Makes docaligner.onnx, the stand-in for DocAligner's corner model (the real weights can't be
had here), with make_models.py's graph builder: RGB 0..1 at 256 -> [1,8] page corners TL, TR,
BR, BL (x, y in 0..1). The page is the bright area (gray above the midpoint of its mean and
max, eroded by a 9x9 box); its corners are the extremes of x+y and x-y over it.
    apt-get install -y python3-onnx && /usr/bin/python3 stubs/models/make_docaligner.py"""
import numpy as np
from make_models import G


def docaligner():
    g, n = G(), 256
    gray = g.op("Conv", "image", g.c(np.array([0.299, 0.587, 0.114], np.float32).reshape(1, 3, 1, 1)))
    t = g.op("Mul", g.op("Add", g.op("ReduceMean", gray), g.op("ReduceMax", gray)), g.c(0.5))
    bright = g.op("Cast", g.op("Greater", gray, t), to=1)
    page = g.op("Cast", g.op("Greater", g.pool(bright, 9, 9), g.c(0.99)), to=1)
    flat = g.op("Reshape", page, g.c([1, n * n], np.int64))
    idx = g.op("Range", g.c(0.0), g.c(float(n * n)), g.c(1.0))
    ys = g.op("Floor", g.op("Div", idx, g.c(float(n))))
    xs = g.op("Sub", idx, g.op("Mul", ys, g.c(float(n))))

    def corner(score):  # the page pixel with the highest score, as normalised x, y
        s = g.op("Mul", flat, g.op("Add", score, g.c(2.0 * n + 1)))
        i = g.op("Cast", g.op("ArgMax", s, axis=1, keepdims=1), to=1)
        y = g.op("Floor", g.op("Div", i, g.c(float(n))))
        x = g.op("Sub", i, g.op("Mul", y, g.c(float(n))))
        return [g.op("Div", g.op("Add", v, g.c(0.5)), g.c(float(n))) for v in (x, y)]

    sum_, diff = g.op("Add", xs, ys), g.op("Sub", xs, ys)
    pts = corner(g.op("Neg", sum_)) + corner(diff) + corner(sum_) + corner(g.op("Neg", diff))
    g.save("docaligner.onnx", "image", g.op("Concat", *pts, axis=1), [1, 3, n, n], [1, 8])


if __name__ == "__main__":
    docaligner()
