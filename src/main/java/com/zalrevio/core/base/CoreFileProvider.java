/*
 * A FileProvider subclass with no added behaviour; all file-sharing logic is inherited.
 */
package com.zalrevio.core.base;

import androidx.core.content.FileProvider;

public class CoreFileProvider extends FileProvider {

}
