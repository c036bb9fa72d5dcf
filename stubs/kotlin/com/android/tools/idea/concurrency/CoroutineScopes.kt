/* Stand-in for the IDE's Android coroutine helpers. */
package com.android.tools.idea.concurrency

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.util.Disposer
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.job
import kotlinx.coroutines.swing.Swing

/** A scope whose job is a child of this scope's job. */
fun CoroutineScope.createChildScope(isSupervisor: Boolean = false, context: CoroutineContext = EmptyCoroutineContext): CoroutineScope {
  val parent = coroutineContext.job
  return CoroutineScope(coroutineContext + context + if (isSupervisor) SupervisorJob(parent) else Job(parent))
}

/** A scope that is cancelled when this disposable is disposed. */
fun Disposable.createCoroutineScope(context: CoroutineContext = EmptyCoroutineContext): CoroutineScope =
  AndroidCoroutineScope(this, context)

@Suppress("FunctionName")
fun AndroidCoroutineScope(disposable: Disposable, context: CoroutineContext = EmptyCoroutineContext): CoroutineScope =
  CoroutineScope(SupervisorJob() + Dispatchers.Default + context).also { scope ->
    Disposer.register(disposable) { scope.cancel() }
  }

object AndroidDispatchers {
  /** The Swing event thread; this stand-in has no modal progress, so any modality is the same. */
  fun uiThread(@Suppress("UNUSED_PARAMETER") modalityState: ModalityState): CoroutineDispatcher = Dispatchers.Swing
}
