/*
 * Request carrying paging fields: a start offset and a page size that defaults to 20.
 */
package com.calsavex.funmily.abs;

public class LoadMoreRequest extends BaseRequest {
    public int count = 20;
    public int start;
}
