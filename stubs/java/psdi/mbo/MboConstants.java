/*
 * Stand-in for the host platform's MboConstants: the access flags this project passes to setValue and
 * setFieldFlag.
 */
package psdi.mbo;

public interface MboConstants
{
	long NOVALIDATION = 1L;
	long NOACCESSCHECK = 2L;
	long READONLY = 4L;
	long NOACTION = 8L;
	long REQUIRED = 16L;
}
