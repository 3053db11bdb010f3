package com.pelnorix.v2.sdk.model.database.models.buffers

/**
 * Whether a raw sample was taken before or after the impact of its buffer. Stored by ordinal, so
 * the order of the constants must not change.
 */
enum class SampleSource { BEFORE, AFTER }
