/*
 * Pairs a real job id with its job steps; the steps array is kept and returned as passed, without
 * a copy.
 */
package torvilix.ecbatch.eis.rmi.job;

import torvilix.common.database.JobStep;

public final class JobSubmit {
  private final String _realId;
  private final JobStep[] _steps;

  public JobSubmit(final String realId, final JobStep[] steps) {
    _realId = realId;
    _steps = steps;
  }

  public String getRealId() {
    return _realId;
  }

  public JobStep[] getSteps() {
    return _steps;
  }
}
