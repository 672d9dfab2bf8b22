/*
 * Tests client request types. JobRequest is built from a table of submission-form fields.
 * ECtransOptions is parsed from a semicolon-separated string in which the word "null" stands for
 * no value, and its values are then applied to a TransferRequest. The transfer-mode codes are
 * checked so each mode word satisfies only its own rule.
 */
package torvilix.ecbatch.eis.rmi.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import torvilix.common.text.Format;

import java.util.Arrays;
import java.util.Hashtable;

import org.junit.jupiter.api.Test;

class ClientTypesTest {

  @Test
  void jobRequestFromTheSubmissionForm() {
    // As JobsEJB.srvDoSubmit passes them: the boxes ticked post "on", "ro" stands for rn unticked.
    final Hashtable<String, String> params = new Hashtable<>();
    params.put("button", "submitscript");
    params.put("queue", "hpc");
    params.put("cutandpaste", "#!/bin/sh\necho hi\n");
    params.put("jn", "nightly");
    params.put("a", "2030-01-02 03:04");
    params.put("lt", "3");
    params.put("nd", "on");
    params.put("mu", "user@example.org");
    // mb and mf ticked make mail on begin and on failure true. The absent end box leaves that mail
    // off, and "false" for mr turns off mail on retry.
    params.put("mb", "on");
    params.put("mf", "on");
    params.put("mr", "false");
    // An empty manpage gives a null man page.
    params.put("manpage", "");
    params.put("rf", "600");
    params.put("rc", "2");
    params.put("ro", "true");
    // Each notid.<n> key adds its value as a notification id. The ids come back in no set order,
    // hence the sort below.
    params.put("notid.7", "7");
    params.put("notid.9", "9");

    final JobRequest request = new JobRequest(params);
    assertEquals("hpc", request.getQueue());
    assertEquals("nightly", request.getName());
    assertEquals(Format.toTime("yyyy-MM-dd HH:mm", "2030-01-02 03:04"),
        Format.toTime(JobRequest.getDateFormat(), request.getBatchStartingDate()));
    assertEquals(3, request.getLifeTime());
    assertEquals(600, request.getRetryFrequency());
    assertEquals(2, request.getRetryCount());
    assertFalse(request.containsDirectives());
    assertFalse(request.getErrToOut());
    assertEquals("user@example.org", request.getUserMailAdress());
    assertTrue(request.sendMailWhenBeginsExecution());
    assertFalse(request.sendMailWhenEndsExecution());
    assertTrue(request.sendMailWhenFailsExecution());
    assertFalse(request.getMailOnRetry());
    assertNull(request.getManPage());
    assertFalse(request.getRenew());
    final String[] ids = request.getNotificationIds();
    Arrays.sort(ids);
    assertArrayEquals(new String[] { "7", "9" }, ids);
    assertNull(request.getJobId());
    // Neither value is in the table: manage is true, and the maximum duration is 2 × 3600 × 1000 =
    // 7200000 ms.
    assertTrue(request.getManage());
    assertEquals(2L * 3600L * 1000L, request.getMaximumDuration());
  }

  @Test
  void transferOptionsWithNullValues() {
    // The leading bare word is the if-target mode. A "null" value leaves an object field null and
    // a flag false, as onretry shows. The source value is kept as the original.
    final ECtransOptions options = new ECtransOptions(
        "resume;mailto=null;onstart=true;onsuccess=false;onfailure=true;onretry=null;lifeTime=null;retryFrequency=60;retryCount=null;priority=42;source=ec:./in/a.dat");
    assertTrue(TransferRequest.isResume(options.getIfTargetExist()));
    assertNull(options.getMailTo());
    assertTrue(options.isOnStart());
    assertFalse(options.isOnSuccess());
    assertTrue(options.isOnFailure());
    assertFalse(options.isOnRetry());
    assertNull(options.getLifeTime());
    assertEquals(60, options.getRetryFrequency());
    assertNull(options.getRetryCount());
    assertEquals(42, options.getPriority());
    assertEquals("ec:./in/a.dat", options.getOriginal());

    // Values not given leave the request's own.
    final TransferRequest request = new TransferRequest();
    request.setUserMail("user@example.org");
    request.setLifeTime(3);
    // Only values that were given are copied. The null mailto keeps the user mail, the null
    // lifeTime keeps 3, and onstart and onfailure set the request's mail-on-start and
    // mail-on-error flags.
    options.update(request);
    assertTrue(TransferRequest.isResume(request.getIfTargetExist()));
    assertEquals("user@example.org", request.getUserMail());
    assertEquals(3, request.getLifeTime());
    assertEquals(60, request.getRetryFrequency());
    assertNull(request.getRetryCount());
    assertEquals(42, request.getPriority());
    assertTrue(request.getMailOnStart());
    assertTrue(request.getMailOnError());
    assertEquals("ec:./in/a.dat", request.getOriginal());
  }

  @Test
  void ifTargetExistRules() {
    // Each word of the forms gives a code for which its own rule alone holds.
    final String[] words = { "reject", "append", "resume", "overwrite" };
    for (String word : words) {
      // Each mode word is parsed with a dummy mailto, so the string holds more than the word.
      final int code = new ECtransOptions(word + ";mailto=x").getIfTargetExist();
      final boolean[] rules = { TransferRequest.isReject(code), TransferRequest.isAppend(code),
          TransferRequest.isResume(code), TransferRequest.isOverwrite(code) };
      for (int i = 0; i < words.length; i++) {
        assertEquals(words[i].equals(word), rules[i], word + " against " + words[i]);
      }
    }
    // Job outputs are sent with 3: a rerun replaces them. A code of no mode is rejected.
    assertTrue(TransferRequest.isOverwrite(3));
    // Code 7 counts as reject only, not as append or resume.
    assertTrue(TransferRequest.isReject(7) && !TransferRequest.isAppend(7) && !TransferRequest.isResume(7));
    // A string with no mode word gives a code that counts as reject.
    assertTrue(TransferRequest.isReject(new ECtransOptions("mailto=x").getIfTargetExist()));
  }
}
