// Stand-in for a controller handler's answer: keep playing or stop.
package software.bernie.geckolib.animation;

public enum PlayState { CONTINUE, STOP }
