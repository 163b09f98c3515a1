/*
 * FileProvider subclass that adds no behavior of its own.
 */
package com.zaldera.speedifysdk;

import androidx.core.content.FileProvider;

public class LogFileProvider extends FileProvider {
}
