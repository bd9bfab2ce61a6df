// Stand-in for FML's marker of extension points a mod container keeps.
package net.neoforged.fml;

public interface IExtensionPoint {
}
