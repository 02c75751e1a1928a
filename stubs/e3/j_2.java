// Stand-in for a minified Binder base class: a local Binder that answers to the interface
// descriptor it is given.
package e3;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public class j_2 extends Binder implements IInterface {
  public j_2(String descriptor, int kind) {
    attachInterface(this, descriptor);
  }

  @Override
  public IBinder asBinder() {
    return this;
  }
}
