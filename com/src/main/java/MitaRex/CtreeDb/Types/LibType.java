package MitaRex.CtreeDb.Types;

/**
 * Codes are single bits from 1 to 128, so they can be OR-ed into one mask.
 */
public enum LibType {
  SINGLE(1),
  MUSER(2),
  /**
      Database Server - Client Using TCP-IP
  */
  CLIENT(4),
  /**
      Local File Access
  */
  LOCLIB(8),
  /**
      Database Server - Direct Mode
  */
  SERVER(16),
  THREA(32),
  /**
      Client Transactions
  */
  TRAN(64),
  /**
      Server Supports Large Files
  */
  HUGE(128)
  ;
  
  private final int code;
  
  private LibType(int code) {
     this.code=code;
  }
  public int getCode(){
	   return code;
  }
  /**
   * Only a single bit matches. A combined mask such as 6 (MUSER plus CLIENT) returns null.
   */
  public static LibType valueOf(int code){
	   switch(code){
	       case 1:
	    	   return LibType.SINGLE;
	       case 2:
	    	   return LibType.MUSER;
	       case 4:
	    	   return LibType.CLIENT;
	       case 8:
	    	   return LibType.LOCLIB;
	       case 16:
	    	   return LibType.SERVER;
	       case 32:
	    	   return LibType.THREA;
	       case 64:
	    	   return LibType.TRAN;
	       case 128:
	    	   return LibType.HUGE;
	   }
	   return null;
  }
}
