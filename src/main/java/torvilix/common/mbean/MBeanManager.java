package torvilix.common.mbean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;

/**
 * Builds the MBean descriptions of the managed parts.
 */
public final class MBeanManager {
  private MBeanManager() {}

  /**
   * The given description with the attributes and operations added to those of the base.
   */
  public static MBeanInfo addMBeanInfo(MBeanInfo base, String description, MBeanAttributeInfo[] attributes, MBeanOperationInfo[] operations) {
    final List<MBeanAttributeInfo> allAttributes = new ArrayList<>(Arrays.asList(base.getAttributes()));
    allAttributes.addAll(Arrays.asList(attributes));
    final List<MBeanOperationInfo> allOperations = new ArrayList<>(Arrays.asList(base.getOperations()));
    allOperations.addAll(Arrays.asList(operations));
    return new MBeanInfo(base.getClassName(), description, allAttributes.toArray(new MBeanAttributeInfo[0]), base.getConstructors(),
        allOperations.toArray(new MBeanOperationInfo[0]), base.getNotifications());
  }
}
