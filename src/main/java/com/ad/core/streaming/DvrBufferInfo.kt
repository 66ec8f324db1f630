package com.ad.core.streaming

/** The DVR buffer of a stream, as told to AdStreamManager's listeners. */
class DvrBufferInfo
