package com.example.myapp.DataServices.DataTransferObjects;

import com.example.myapp.DataServices.DataAdapter.Responses.ProductListElementGetResponse;

import java.util.ArrayList;

/**
 * The products of one type and group. The server sends a JSON array.
 */
public class GetProductResponse extends ArrayList<ProductListElementGetResponse> {
}
