// Stand-in for the host repository manager's API (stubs/): a Shiro wildcard permission.
package org.sonatype.nexus.security.authz;

import org.apache.shiro.authz.permission.WildcardPermission;

public class WildcardPermission2
    extends WildcardPermission
{
  public WildcardPermission2(final String permission) {
    super(permission);
  }
}
