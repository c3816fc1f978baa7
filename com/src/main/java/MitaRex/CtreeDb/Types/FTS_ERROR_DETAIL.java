package MitaRex.CtreeDb.Types;

/**
 * Where the last full text search query failed and why: the two ints of GetFTSErrorDetails.
 */
public class FTS_ERROR_DETAIL {
  private final int position;
  private final int code;

  public FTS_ERROR_DETAIL(int position, int code) {
     this.position=position;
     this.code=code;
  }
  public int getPosition(){
	   return position;
  }
  public int getCode(){
	   return code;
  }
}
