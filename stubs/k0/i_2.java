// Stand-in for a minified library value class that the datastore classes only pass on.
package k0;

public class i_2 {}
