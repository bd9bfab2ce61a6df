// Stand-in for Brigadier's command exception type marker.
package com.mojang.brigadier.exceptions;

public interface CommandExceptionType {
}
