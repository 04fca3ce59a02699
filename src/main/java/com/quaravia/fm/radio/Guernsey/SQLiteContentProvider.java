/*
 * Abstract ContentProvider base that keeps one Boolean flag per calling thread.
 */
package com.quaravia.fm.radio.Guernsey;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider
extends ContentProvider {
    private final ThreadLocal<Boolean> applyingBatch = new ThreadLocal<>();
}
