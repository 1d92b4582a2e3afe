/*
 * Lists how tracks reach the player; STREAM is the only value.
 */
package com.tordenor.djsnakemagentariddimsong;

/**
 * How tracks reach the player.
 */
enum PlayerType {
  STREAM
}
