// Stand-in for a minified file-system class that DataStoreLambda only null-checks.
package r5;

public class j_2 {}
