/*
 * Request for alternative payment methods, naming a payment type and a numeric product. The client
 * field is preset to "android" by the constructor. Jackson uses the keys "type", "product" and
 * "client", ignores unknown keys on reading, and equality and hashing cover all three values.
 */
package com.example.myapp.DataServices.DataTransferObjects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

@JsonIgnoreProperties(ignoreUnknown = true)
public class OtherPaymentMethodsRequestDto {
    private String _type;
    private int _product;
    private String _client;

    public OtherPaymentMethodsRequestDto(String paymentType, int product) {
        _product = product;
        this._type = paymentType;
        // The constructor is the only place that presets this value, and setClient can still
        // overwrite it afterwards.
        this._client = "android"; // always the same value
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        OtherPaymentMethodsRequestDto that = (OtherPaymentMethodsRequestDto) o;

        // The product is compared as a primitive int; the client and the type are compared
        // null-safely.
        return _product != that._product || !Objects.equals(_client, that._client) || !Objects.equals(_type, that._type) ? false : true;
    }

    @JsonProperty("client")
    public String getClient() {
        return _client;
    }

    @JsonProperty("product")
    public int getProduct() {
        return _product;
    }

    @JsonProperty("type")
    public String getType() {
        return _type;
    }

    @Override
    public int hashCode() {
        // The field order here differs from the order in equals, which does not affect the result
        // because the same three fields are used.
        return Objects.hash(_client, _type, _product);
    }

    @JsonProperty("client")
    public void setClient(String client) {
        _client = client;
    }

    @JsonProperty("product")
    public void setProduct(int product) {
        _product = product;
    }

    @JsonProperty("type")
    public void setType(String type) {
        _type = type;
    }
}
