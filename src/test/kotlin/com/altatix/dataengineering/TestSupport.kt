/*
 * Shared test helpers: a runner for suspend calls that never suspend, a file writer, the SALES
 * fixture, and the test workspace with a way to copy it.
 */
package com.altatix.dataengineering

import java.nio.file.Path
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.startCoroutine
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText

/** Runs a suspend call that never suspends. */
fun <T> blocking(block: suspend () -> T): T {
    var result: Result<T>? = null
    // The continuation stores the result synchronously when the block completes without
    // suspending, so the result is set before the next line.
    block.startCoroutine(Continuation(EmptyCoroutineContext) { result = it })
    return result!!.getOrThrow()
}

fun write(root: Path, name: String, text: String): Path =
    root.resolve(name).also { it.parent.createDirectories(); it.writeText(text.trimIndent() + "\n") }

/**
 * One row has an empty amount and one has a time of day, covering gaps and mixed time formats.
 */
const val SALES = """
    date,region,amount
    2024-01-05,north,10
    2024-01-20,south,4
    2024-02-03,north,7
    2024-02-14 10:00:00,north,3
    2024-02-15,south,
    2024-03-01,east,8
"""

/** The test workspace: the dbt project `shop` and its seed CSV. */
val WORKSPACE: Path = Path.of("src/test/resources/workspace")

/**
 * Copies the workspace over target, overwriting existing files, so a test can change files without
 * touching the shared copy.
 */
fun copyWorkspace(target: Path): Path = target.also { WORKSPACE.toFile().copyRecursively(it.toFile(), overwrite = true) }
