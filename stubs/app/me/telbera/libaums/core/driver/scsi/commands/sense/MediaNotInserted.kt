package me.telbera.libaums.core.driver.scsi.commands.sense

import java.io.IOException

/**
 * A small stand-in for libaums' MediaNotInserted (libaums is served by no registry here):
 * REQUEST SENSE reported NOT READY, MEDIUM NOT PRESENT.
 */
class MediaNotInserted : IOException("Media not inserted")
