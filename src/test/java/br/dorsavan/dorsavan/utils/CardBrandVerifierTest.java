/*
 * Checks CardBrandVerifier.getBrand on sample numbers: full numbers of each brand by their leading
 * digits, narrower ranges that must beat the broad brand they fall inside, partial numbers as
 * typed so far, and inputs that decide no brand and give null.
 */
package br.dorsavan.dorsavan.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class CardBrandVerifierTest {

    @Test
    public void brandByPrefix() {
        // broad prefixes
        assertEquals("VISA", CardBrandVerifier.getBrand("4111111111111111"));
        assertEquals("MASTERCARD", CardBrandVerifier.getBrand("5555555555554444"));
        assertEquals("MASTERCARD", CardBrandVerifier.getBrand("2221000000000009"));
        assertEquals("AMEX", CardBrandVerifier.getBrand("378282246310005"));
        assertEquals("DINERS", CardBrandVerifier.getBrand("30569309025904"));
        assertEquals("DISCOVER", CardBrandVerifier.getBrand("6011111111111117"));
        assertEquals("JCB", CardBrandVerifier.getBrand("3530111333300000"));
        assertEquals("AURA", CardBrandVerifier.getBrand("5078601870000127985"));

        // specific ranges win over the broad ones they lie in
        assertEquals("ELO", CardBrandVerifier.getBrand("4011788888888888"));
        assertEquals("ELO", CardBrandVerifier.getBrand("5067000000000000"));
        assertEquals("ELO", CardBrandVerifier.getBrand("6500310000000000"));
        assertEquals("HIPERCARD", CardBrandVerifier.getBrand("6062825624254001"));
        assertEquals("HIPERCARD", CardBrandVerifier.getBrand("3841001111222233334"));

        // partial numbers: the brand the typed digits already decide
        assertEquals("VISA", CardBrandVerifier.getBrand("4011"));
        assertEquals("ELO", CardBrandVerifier.getBrand("401178"));
        // Numbers starting with 5 appear above as MASTERCARD, ELO and AURA, so one digit decides
        // no brand yet and null is expected.
        assertNull(CardBrandVerifier.getBrand("5"));
        assertNull(CardBrandVerifier.getBrand(""));

        // unknown
        assertNull(CardBrandVerifier.getBrand("9999999999999999"));
    }
}
