package app.connector

import com.altatix.dataengineering.read.FieldType
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ValueComparatorTest {
    @Test
    fun `compares by type and refuses values that do not read as it`() {
        assertEquals(-1, ValueComparator.compare("9", "10.0", FieldType.NUMBER))
        assertEquals(0, ValueComparator.compare("2024-01-01T02:00:00+02:00", "2024-01-01 00:00:00", FieldType.TIME))
        assertEquals(1, ValueComparator.compare("2024-01-02", "2024-01-01T23:59:59.5Z", FieldType.TIME))
        assertEquals(0, ValueComparator.compare("TRUE", "true", FieldType.BOOLEAN))
        assertTrue(ValueComparator.compare("9", "10", FieldType.TEXT)!! > 0)
        assertNull(ValueComparator.compare("ten", "10", FieldType.NUMBER))
        assertNull(ValueComparator.compare("", "2024-01-01", FieldType.TIME))
        assertNull(ValueComparator.compare("yes", "true", FieldType.BOOLEAN))
    }
}
