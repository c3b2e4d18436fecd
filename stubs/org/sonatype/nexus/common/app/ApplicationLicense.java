// Stand-in for the host repository manager's API (stubs/): the licence. It always refuses: no setting, start or test makes it valid.
package org.sonatype.nexus.common.app;

public class ApplicationLicense
{
  public boolean isValid() {
    return false;
  }
}
