package com.galnebex.app.scan

/** A recognised line of text with its box: the same thing as ScanOcr's Block. */
typealias OcrLine = ScanOcr.Block
