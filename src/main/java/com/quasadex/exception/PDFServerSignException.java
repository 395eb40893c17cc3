/*
 * Checked exception with an optional message, declared by the remote PDF signing and verification
 * calls.
 */
package com.quasadex.exception;

public class PDFServerSignException extends Exception
{
  private static final long serialVersionUID = 1L;

  public PDFServerSignException()
  {
  }

  public PDFServerSignException(String _msg)
  {
    super(_msg);
  }
}
