package com.ralvalor.common.util.page;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PaginationTest {

    @Test
    public void partLastPageCounts() {
        assertEquals(3, new Pagination<Object>(1, 10, 21).getTotalPage());
        assertEquals(2, new Pagination<Object>(1, 10, 20).getTotalPage());
        assertEquals(0, new Pagination<Object>(1, 10, 0).getTotalPage());
    }
}
