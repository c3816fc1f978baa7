/*
 * Maps each attach mode to a fixed integer code and back, so a numeric code can be turned into its
 * enum constant.
 */
package MitaRex.CtreeDb.Types;

public enum AttachMode {
	/**
        Not attached
    */
   NONE(0),
   /**
      Attached by session
   */
   SESSION(1),
   /**
      Attached by ctreeID
   */
   CTREEID(2),
   /**
      Attached very recently
   */
   CURRENT(3)
   ;
   private final int code; 

   private AttachMode(int code) {
      this.code=code;
   }
   public int getCode(){
	   return code;
   }
   public static AttachMode valueOf(int code){
	   switch(code){
	       case 0:
		       return AttachMode.NONE;
	       case 1:
		       return AttachMode.SESSION;
	       case 2:
		       return AttachMode.CTREEID;
	       case 3:
	    	   return AttachMode.CURRENT;
	   }
	   // Any code outside 0 to 3 gives null rather than an exception, so callers must check for
	   // null.
	   return null;
   }
}
