/*
 * Supplies the emkey tool's user messages as key and message pairs for Java resource bundle
 * lookup. ListResourceBundle calls getContents to load the table, and getString then finds a
 * message by its key.
 */
package oracle.sysman.resources;

import java.util.ListResourceBundle;

/**
 * Messages of the emkey tool.
 */
public class MntrResourceBundle extends ListResourceBundle
{
  /**
   * Returns the one shared table rather than a copy; ListResourceBundle reads it when it first
   * needs a message.
   */
  public Object[][] getContents()
  {
    return contents;
  }

  /**
   * Each row is {key, message}. A {0} in a message is a slot for an argument that the caller fills
   * in. Keys must be unique, and no key or message may be null.
   */
  static final Object[][] contents = {
    { "EMKEY_STATUS_OK", "The emkey is configured properly." },
    { "EMKEY_STATUS_UNSECURE", "The emkey is in the key file and in the repository: remove it from the repository." },
    { "EMKEY_STATUS_IN_REPOS", "The emkey is only in the repository: configure a key file." },
    { "EMKEY_STATUS_ERROR", "The emkey is not configured properly or is corrupted." },
    { "EMKEY_CONFIG_DONE", "The emkey has been configured successfully." },
    { "EMKEY_CONFIG_FILE_ERROR", "The key file {0} is missing or cannot be read or written." },
    { "EMKEY_CONFIG_FILE_EMKEY_ERROR", "The key file {0} holds an invalid emkey." },
    { "EMKEY_CONFIG_EMKEY_ERROR", "The emkey is invalid." },
    { "EMKEY_CONFIG_REPOS_ERROR", "The emkey is not in the repository." },
    { "EMKEY_CONFIG_FORCE_ERROR", "Another key file is configured: repeat the command with -force as the fourth of {0} to replace it." },
    { "EMKEY_CONFIG_FAILED", "The emkey configuration failed." },
    { "REMOVE_EMKEY_DONE", "The emkey has been removed from the repository." },
    { "REMOVE_EMKEY_ERROR", "The emkey cannot be removed: the key file must hold the key and the repository must hold the same key." },
    { "EMKEY_ALREADY_REMOVED", "The emkey has already been removed from the repository." },
    { "COPY_EMKEY_DONE", "The emkey has been copied to the repository." },
    { "COPY_EMKEY_ERROR", "The emkey cannot be copied: the key file must hold a key that matches the repository." },
    { "EMKEY_ALREADY_COPIED", "The emkey is already in the repository." },
  };
}
