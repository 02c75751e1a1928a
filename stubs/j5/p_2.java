// Stand-in for a minified coroutine job: O(state) completes it with that state.
package j5;

public class p_2 {
  public Object state;

  public void O(Object state) {
    this.state = state;
  }
}
