package MitaRex.CtreeDb.Types;

/**
 * Return codes of the c-treeDB layer used by this library. OK is 0, the others are codes of the
 * c-treeDB 4000 range.
 */
public enum CTDBRET {
  OK(0),
  NOMEMORY(4001),
  NULHANDLE(4002),
  NULARG(4007),
  INVARG(4008),
  NOTTABLE(4011),
  NOSUCHFIELD(4017),
  NOSUCHINDEX(4018),
  ARGSMALL(4022),
  INVDATE(4027),
  INVHOUR(4030),
  INVMINUTE(4031),
  INVSECOND(4032),
  INVDATETIME(4033),
  INTERNAL(4036),
  ISACTIVE(4042),
  FLDISNULL(4046),
  INVMILLISECOND(4048),
  CNDXFALSE(4091)
  ;

  private final int errno;

  private CTDBRET(int errno) {
     this.errno=errno;
  }
  public int getErrno(){
	   return errno;
  }
}
