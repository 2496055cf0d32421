/*
 * Extends FileProvider without adding anything, which gives the app a distinct provider class to
 * declare.
 */
package cj.m.bimaclub;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {

}
