/*
 * Receives a series description or notice with parsed info; both null on failure.
 */
package com.dorvatix.edrem.interfaces;

public interface MangaInterfaceCallback {
    public void onResults(String desc, BaseMangaInterface.MangaInfoResult manga);
}
