package com.elbelio.hvm.mmc;

/**
 * Holds the reason text and a flag that migrationFailure uses to decide which side's line to
 * print.
 */
public class COutputLibMsg {

  public String Str;
  public boolean connectionRefused;

  /**
   * Constructor
   */
  public COutputLibMsg() {
    this.Str = "";
    this.connectionRefused = false;
  }

  public COutputLibMsg(String Str, boolean connectionRefused) {
    setMsg(Str, connectionRefused);
  }

  public void setMsg(String Str, boolean connectionRefused) {
    this.Str = Str;
    this.connectionRefused = connectionRefused;
  }

} /* COutputLibMsg */
