package com.installshield.util.regex;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import com.zerog.interfaces.util.regex.RegExprSyntaxException;

class RegexUtilTest
{
    @Test
    void matchesWholeTextOnly() throws Exception
    {
        RegexUtil r = RegexUtil.getInstance();
        assertTrue(r.matches("B.11.23", "^.\\.11\\.23"));
        assertTrue(r.matches(".profile.2", ".profile\\.[0-9]+"));
        assertFalse(r.matches("9000/800 pa-risc", "pa.?risc"));
        assertFalse(r.matches("ia64w", "ia.?64"));
        assertThrows(RegExprSyntaxException.class, () -> r.matches("x", "(x"));
    }
}
