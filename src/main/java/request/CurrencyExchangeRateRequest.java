/*
 * Holds two currency codes that are written only through setters. equals and hashCode both use
 * exactly these two fields, so two requests for the same pair act as one pending key.
 */
package request;

import java.util.Objects;

/**
 * Pending-request key of a currency exchange rate request; equal when both currencies are.
 */
public class CurrencyExchangeRateRequest {
    private String sourceCurrency;
    private String targetCurrency;

    public void setSourceCurrency(String sourceCurrency) {
        this.sourceCurrency = sourceCurrency;
    }

    public void setTargetCurrency(String targetCurrency) {
        this.targetCurrency = targetCurrency;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CurrencyExchangeRateRequest that = (CurrencyExchangeRateRequest) o;
        // Objects.equals counts two null codes as equal.
        return Objects.equals(sourceCurrency, that.sourceCurrency) && Objects.equals(targetCurrency, that.targetCurrency);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal keys land in the same bucket.
        return Objects.hash(sourceCurrency, targetCurrency);
    }
}
