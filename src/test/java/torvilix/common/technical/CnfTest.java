package torvilix.common.technical;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class CnfTest {
  @Test
  void listsDropEmptyElementsAndAbsentKeysGiveDefaults() {
    assertEquals(List.of("a", "b", "c"), Cnf.listAt("Test", "list"));
    assertEquals(0, Cnf.stringListAt("Test", "absent").length);
    assertTrue(Cnf.listAt("Absent", "list").isEmpty());
    assertNull(Cnf.at("Test", "absent"));
    assertEquals("d", Cnf.at("Test", "absent", "d"));
    assertEquals(42, Cnf.at("Test", "number", 1));
    assertEquals(1, Cnf.at("Test", "bad", 1));
    assertTrue(Cnf.at("Test", "flag", false));
    assertEquals(120000L, Cnf.durationAt("Test", "duration", 5L));
    assertEquals(5L, Cnf.durationAt("Test", "absent", 5L));
  }
}
