package torvilix.ecbatch.eis.rmi.eccmd;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.util.Hashtable;

import org.junit.jupiter.api.Test;

class UtilTest {
  @Test
  void commandWordsThenOptions() {
    assertArrayEquals(new String[] { "bin/ecauth", "-v", "a b", "" }, Util.getArgs(" bin/ecauth  -v 'a b' \"\""));
    final Hashtable<String, String> options = new Hashtable<String, String>();
    options.put("-q", "q1");
    options.put("-h", "host one");
    assertArrayEquals(new String[] { "scancel", "-x", "-h", "host one", "-q", "q1", "4242" }, Util.getArgs("scancel -x", options, "4242"));
    assertArrayEquals(new String[] { "-h", "host one", "-q", "q1" }, Util.getArgs(null, options));
  }
}
