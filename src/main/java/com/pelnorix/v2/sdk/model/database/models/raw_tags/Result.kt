package com.pelnorix.v2.sdk.model.database.models.raw_tags

/** The outcome of one tag operation, with the data the server returned for it (if any). */
class Result<T>(val status: Status, val data: T?)

/** Outcome of a tag operation; stored by name in the status column and broadcast as Serializable. */
enum class Status { SUCCESS, OFFLINE, ERROR_TAG_OPERATION, ERROR_WRONG_TIME, ERROR_INVALID_TAG_SPECIFIED }

/** Which tag operation a broadcast reports. */
enum class Action { ACTIVATE, DEACTIVATE, DEACTIVATE_ALL, GET_TAGS }
