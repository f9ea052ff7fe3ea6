/*
 * Subclasses FileProvider without changes, giving it its own class name.
 */
package eu.minovo.orderterminal;

import androidx.core.content.FileProvider;

public final class UpdateFileProvider extends FileProvider {}
