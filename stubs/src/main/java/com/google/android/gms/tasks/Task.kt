// Stand-in for Google Play services' Task (com.google.android.gms.tasks), written from the SDK's
// callers: the stand-in clients finish their work at once, so a Task is already complete and its
// listeners run when they are added.
package com.google.android.gms.tasks

fun interface OnSuccessListener<in T> {
    fun onSuccess(result: T)
}

fun interface OnFailureListener {
    fun onFailure(e: Exception)
}

class Task<T> internal constructor(private val result: T?, private val exception: Exception?) {

    @Suppress("UNCHECKED_CAST")
    fun addOnSuccessListener(listener: OnSuccessListener<in T>): Task<T> {
        if (exception == null) listener.onSuccess(result as T)
        return this
    }

    fun addOnFailureListener(listener: OnFailureListener): Task<T> {
        exception?.let { listener.onFailure(it) }
        return this
    }

    internal companion object {
        fun <T> done(result: T? = null, exception: Exception? = null) = Task(result, exception)
    }
}
