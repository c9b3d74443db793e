#!/usr/bin/python3
"""Makes the small stand-in ONNX models that stubs/src/server/ModelHost serves (the real weights
can't be had here). Each has the input name, shape and value range its engine feeds and reads,
and does a simple, visible transform with plain ONNX operators. Needs Debian's python3-onnx:
    apt-get install -y python3-onnx && /usr/bin/python3 stubs/models/make_models.py
The .onnx files are committed next to this script, so a build needs no python."""
import os
import numpy as np
import onnx
from onnx import helper as h, numpy_helper, TensorProto

OUT = os.path.dirname(os.path.abspath(__file__))
F = TensorProto.FLOAT


class G:
    """A tiny graph builder: each op gets a fresh output name."""
    def __init__(self):
        self.nodes, self.inits, self.n = [], [], 0

    def c(self, v, dtype=np.float32):
        self.n += 1
        name = f"c{self.n}"
        self.inits.append(numpy_helper.from_array(np.asarray(v, dtype=dtype), name))
        return name

    def op(self, t, *ins, **attrs):
        self.n += 1
        out = f"t{self.n}"
        self.nodes.append(h.make_node(t, list(ins), [out], **attrs))
        return out

    def sl(self, x, a, b, axis=1):
        return self.op("Slice", x, self.c([a], np.int64), self.c([b], np.int64), self.c([axis], np.int64))

    def pool(self, x, kh, kw):
        return self.op("AveragePool", x, kernel_shape=[kh, kw], strides=[1, 1],
                       pads=[kh // 2, kw // 2, kh // 2, kw // 2], count_include_pad=0)

    def blur(self, x, k):  # separable box blur, edges averaged over the pixels inside
        return self.pool(self.pool(x, 1, k), k, 1)

    def save(self, name, inp, out, in_shape, out_shape):
        self.nodes.append(h.make_node("Identity", [out], ["output"]))
        g = h.make_graph(self.nodes, name, [h.make_tensor_value_info(inp, F, in_shape)],
                         [h.make_tensor_value_info("output", F, out_shape)], self.inits)
        m = h.make_model(g, opset_imports=[h.make_opsetid("", 13)], producer_name="poseright-stub")
        m.ir_version = 7
        onnx.checker.check_model(m)
        onnx.save(m, os.path.join(OUT, name))


def superres():  # SuperResEngine: RGB 0..1 -> x2, nearest then a mild sharpen
    g = G()
    up = g.op("Resize", "input", "", g.c([1, 1, 2, 2]), mode="nearest")
    k = np.zeros((3, 1, 3, 3), np.float32)
    k[:, 0] = [[0, -0.15, 0], [-0.15, 1.6, -0.15], [0, -0.15, 0]]
    s = g.op("Conv", up, g.c(k), group=3, pads=[1, 1, 1, 1])
    g.save("superres_x2.onnx", "input", g.op("Clip", s, g.c(0.0), g.c(1.0)), [1, 3, "H", "W"], [1, 3, "H2", "W2"])


def colorize():  # Colorizer: L/100 tiled x3 -> a*, b*: a warm sepia strongest in the mid-tones
    g = G()
    l = g.sl("input", 0, 1)
    t = g.op("Mul", l, g.op("Sub", g.c(1.0), l))  # L(1-L), 0 at black and white
    ab = g.op("Conv", t, g.c(np.array([[[[100.0]]], [[[180.0]]]], np.float32)), g.c([2.0, -8.0]))
    g.save("ddcolor_int8.onnx", "input", ab, [1, 3, 512, 512], [1, 2, 512, 512])


def inpaint():  # InpaintEngine: RGB (0 under the mask) + mask -> holes filled from their surroundings
    g = G()
    rgb, m = g.sl("input", 0, 3), g.sl("input", 3, 4)
    # pixels next to the painted ones (a stroke's soft rim) are not trusted as surroundings either
    near = g.op("MaxPool", m, kernel_shape=[7, 7], strides=[1, 1], pads=[3, 3, 3, 3])
    keep = g.op("Sub", g.c(1.0), near)
    known = g.op("Mul", rgb, keep)
    fills = []
    for k in (15, 41, 101, 201):
        num, den = g.blur(known, k), g.blur(keep, k)
        fills.append((g.op("Div", num, g.op("Max", den, g.c(1e-6))), den))
    gnum = g.op("ReduceMean", known, axes=[2, 3])
    gden = g.op("Max", g.op("ReduceMean", keep, axes=[2, 3]), g.c(1e-6))
    fill = g.op("Div", gnum, gden)  # the picture's mean colour, for holes wider than the large kernel
    for f, den in reversed(fills):
        fill = g.op("Where", g.op("Greater", den, g.c(0.02)), f, fill)
    out = g.op("Add", g.op("Mul", rgb, g.op("Sub", g.c(1.0), m)), g.op("Mul", fill, m))
    g.save("lama_512_int8.onnx", "input", out, [1, 4, 512, 512], [1, 3, 512, 512])


def gfpgan():  # GfpganRestorer: face -1..1 -> unsharp-masked and slightly brightened, -1..1
    g = G()
    detail = g.op("Sub", "input", g.blur("input", 5))
    s = g.op("Add", g.op("Add", "input", g.op("Mul", detail, g.c(1.2))), g.c(0.08))
    g.save("gfpgan_int8.onnx", "input", g.op("Clip", s, g.c(-1.0), g.c(1.0)), [1, 3, 512, 512], [1, 3, 512, 512])


def face_template():
    """68 points in face coordinates (-1..1 across the face's skin ellipse, y down), iBUG order."""
    p = []
    for i in range(17):  # jaw, ear to ear under the chin (8 = chin)
        p.append((-0.95 * np.cos(np.pi * i / 16), -0.25 + 1.2 * np.sin(np.pi * i / 16)))
    for s in (-1, 1):  # brows: 17-21 left, 22-26 right
        xs = np.linspace(-0.65, -0.15, 5) if s < 0 else np.linspace(0.15, 0.65, 5)
        p += [(x, -0.42 - 0.06 * np.sin(np.pi * (x - xs[0]) / 0.5)) for x in xs]
    p += [(0.0, -0.25 + 0.12 * i) for i in range(4)]  # nose bridge 27-30 (30 = tip)
    p += [(x, 0.15) for x in (-0.16, -0.08, 0.0, 0.08, 0.16)]  # nostrils 31-35
    for cx in (-0.35, 0.35):  # eyes 36-41, 42-47
        p += [(cx - 0.14, -0.2), (cx - 0.06, -0.25), (cx + 0.06, -0.25), (cx + 0.14, -0.2), (cx + 0.06, -0.16), (cx - 0.06, -0.16)]
    outer = [(-0.32, 0.45), (-0.2, 0.38), (-0.07, 0.36), (0.0, 0.37), (0.07, 0.36), (0.2, 0.38),
             (0.32, 0.45), (0.2, 0.55), (0.07, 0.58), (0.0, 0.58), (-0.07, 0.58), (-0.2, 0.55)]
    inner = [(-0.26, 0.45), (-0.07, 0.43), (0.0, 0.43), (0.07, 0.43), (0.26, 0.45), (0.07, 0.5), (0.0, 0.5), (-0.07, 0.5)]
    p += outer + inner  # mouth 48-59, 60-67 (48 and 54 are the corners)
    assert len(p) == 68
    return np.array(p, np.float32)


def face_landmark():  # FaceLandmarker: RGB 0..1 at 256 -> [1,68,3]: x, y in 64-grid units, confidence
    g = G()
    r, gr, b = g.sl("input", 0, 1), g.sl("input", 1, 2), g.sl("input", 2, 3)
    # skin weight: red over blue, and green a little under red (reddish-brown cloth is far under)
    skin = g.op("Mul", g.op("Relu", g.op("Sub", g.op("Sub", r, b), g.c(0.1))),
                g.op("Relu", g.op("Sub", g.c(0.12), g.op("Abs", g.op("Sub", g.op("Sub", r, gr), g.c(0.15))))))
    grid = (np.arange(256, dtype=np.float32) + 0.5) / 4.0
    X, Y = g.c(grid.reshape(1, 1, 1, 256)), g.c(grid.reshape(1, 1, 256, 1))
    tot = g.op("Add", g.op("ReduceSum", skin, keepdims=0), g.c(1e-6))

    def moments(C):
        mean = g.op("Div", g.op("ReduceSum", g.op("Mul", skin, C), keepdims=0), tot)
        d = g.op("Sub", C, mean)
        var = g.op("Div", g.op("ReduceSum", g.op("Mul", skin, g.op("Mul", d, d)), keepdims=0), tot)
        return mean, g.op("Sqrt", var)
    mx, sx = moments(X)
    my, sy = moments(Y)
    t = face_template()
    # a uniform ellipse's half-axis is twice its standard deviation
    lx = g.op("Add", mx, g.op("Mul", g.c(t[:, 0].reshape(1, 68, 1) * 2), sx))
    ly = g.op("Add", my, g.op("Mul", g.c(t[:, 1].reshape(1, 68, 1) * 2), sy))
    cover = g.op("ReduceMean", g.op("Cast", g.op("Greater", skin, g.c(0.005)), to=F), keepdims=0)
    conf = g.op("Clip", g.op("Mul", cover, g.c(5.0)), g.c(0.0), g.c(1.0))  # a face over a fifth of the frame: 1
    cf = g.op("Add", g.c(np.zeros((1, 68, 1), np.float32)), conf)
    g.save("fan_landmark.onnx", "input", g.op("Concat", lx, ly, cf, axis=2), [1, 3, 256, 256], [1, 68, 3])


def aesthetic():  # AestheticScorer: NHWC -1..1 at 224 -> 10-bin distribution, centred by contrast and colour
    g = G()
    x = g.op("Mul", g.op("Add", "input", g.c(1.0)), g.c(0.5))
    mean = g.op("ReduceMean", x, keepdims=0)
    dev = g.op("ReduceMean", g.op("Abs", g.op("Sub", x, mean)), keepdims=0)  # contrast, 0..0.5
    gray = g.op("ReduceMean", x, axes=[3])
    chroma = g.op("ReduceMean", g.op("Abs", g.op("Sub", x, g.op("Unsqueeze", gray, g.c([3], np.int64)))), keepdims=0)
    mu = g.op("Add", g.c(2.0), g.op("Clip", g.op("Add", g.op("Mul", dev, g.c(18.0)), g.op("Mul", chroma, g.c(12.0))),
                                     g.c(0.0), g.c(7.5)))
    d = g.op("Sub", g.c(np.arange(1, 11, dtype=np.float32).reshape(1, 10)), mu)
    logits = g.op("Mul", g.op("Mul", d, d), g.c(-0.5))
    g.save("nima_aesthetic.onnx", "input", g.op("Softmax", logits, axis=1), [1, 224, 224, 3], [1, 10])


def gcnet():  # GcnetShadowRemover: BGR 0..1 -> per-channel paper illumination (text closed away, then smoothed)
    g = G()
    bright = g.op("MaxPool", "input", kernel_shape=[9, 9], strides=[1, 1], pads=[4, 4, 4, 4])
    light = g.blur(bright, 31)
    g.save("gcnet.onnx", "input", g.op("Clip", light, g.c(0.001), g.c(1.0)), [1, 3, "H", "W"], [1, 3, "H", "W"])


def text_sr():  # TextSuperRes: gray 0..255 -> x3, 0..1, linear upscale then unsharp mask
    g = G()
    x = g.op("Mul", "image", g.c(1 / 255.0))
    up = g.op("Resize", x, "", g.c([1, 1, 3, 3]), mode="linear")
    s = g.op("Add", up, g.op("Mul", g.op("Sub", up, g.blur(up, 5)), g.c(1.5)))
    g.save("text_sr_x3.onnx", "image", g.op("Clip", s, g.c(0.0), g.c(1.0)), [1, 1, "h", "w"], [1, 1, "h3", "w3"])


def uvdoc():  # UVDocUnwarper: RGB 0..1 at 720x496 -> [1,2,45,31] grid that maps the output onto the bright page
    g = G()
    gray = g.op("ReduceMean", "image", axes=[1], keepdims=0)  # [1,720,496]
    page = g.op("Cast", g.op("Greater", gray, g.c(0.55)), to=F)
    cols = g.op("Cast", g.op("Greater", g.op("ReduceMean", page, axes=[1], keepdims=0), g.c(0.3)), to=F)  # [1,496]
    rows = g.op("Cast", g.op("Greater", g.op("ReduceMean", page, axes=[2], keepdims=0), g.c(0.3)), to=F)  # [1,720]

    def span(mask, n):
        pos = g.c((np.arange(n, dtype=np.float32) + 0.5) * 2 / n - 1)
        off = g.op("Mul", g.op("Sub", g.c(1.0), mask), g.c(10.0))
        lo = g.op("ReduceMin", g.op("Add", g.op("Mul", mask, pos), off), keepdims=0)
        hi = g.op("ReduceMax", g.op("Sub", g.op("Mul", mask, pos), off), keepdims=0)
        ok = g.op("Greater", hi, lo)  # no page found: the identity grid
        return g.op("Where", ok, lo, g.c(-1.0)), g.op("Where", ok, hi, g.c(1.0))
    x0, x1 = span(cols, 496)
    y0, y1 = span(rows, 720)
    U = np.tile(np.linspace(0, 1, 31, dtype=np.float32), (45, 1)).reshape(1, 1, 45, 31)
    V = np.tile(np.linspace(0, 1, 45, dtype=np.float32).reshape(45, 1), (1, 31)).reshape(1, 1, 45, 31)
    gx = g.op("Add", x0, g.op("Mul", g.c(U), g.op("Sub", x1, x0)))
    gy = g.op("Add", y0, g.op("Mul", g.c(V), g.op("Sub", y1, y0)))
    g.save("uvdoc_grid.onnx", "image", g.op("Concat", gx, gy, axis=1), [1, 3, 720, 496], [1, 2, 45, 31])


if __name__ == "__main__":
    for make in (superres, colorize, inpaint, gfpgan, face_landmark, aesthetic, gcnet, text_sr, uvdoc):
        make()
    print("models written to", OUT)
