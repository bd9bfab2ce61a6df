// Stand-in for the particle amount option.
package net.minecraft.client;

public enum ParticleStatus { ALL, DECREASED, MINIMAL }
