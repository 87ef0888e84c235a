/*
 * Response callback type for product requests, parameterized with GetProductResponse and adding no
 * members.
 */
package com.example.myapp.DataServices.DataAdapter;

import com.example.myapp.DataServices.DataTransferObjects.GetProductResponse;
import com.example.myapp.networking.ResponseCallback;

public class GetProductResultHandler extends ResponseCallback<GetProductResponse>
{
}
