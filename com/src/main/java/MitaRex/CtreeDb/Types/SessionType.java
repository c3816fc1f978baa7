package MitaRex.CtreeDb.Types;

/**
 * Kinds of session that ctdbJNI.AllocSession allocates.
 */
public enum SessionType {
  /**
      c-treeDB session
  */
  CTDB(0)
  ;

  private final int code;

  private SessionType(int code) {
     this.code=code;
  }
  public int getCode(){
	   return code;
  }
}
