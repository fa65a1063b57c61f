/*
 * An empty class with no fields or methods.
 */
package com.zalvono.DSfile.vos;

public class FolderContentsVo {
}
