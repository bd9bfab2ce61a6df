/*
 * Registers the monument's structure type and its piece type, and creates a key for looking up the
 * monument structure itself. The structure type is a lambda returning MonumentStructure.CODEC,
 * which the game uses to decode the structure from data. The piece type rebuilds MonumentPiece
 * instances when saved pieces are loaded. The key only names an entry in the structure registry;
 * nothing in this class creates that entry.
 */
package com.jalberen.legendarybosses.registry;

import com.jalberen.legendarybosses.monument.MonumentPiece;
import com.jalberen.legendarybosses.monument.MonumentStructure;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The monument is registered as a custom structure type with its own piece
 * type; {@link #MONUMENT_KEY} refers to the structure entry of the same name.
 */
public final class ModStructures {
  private ModStructures() {}

  public static final DeferredRegister<StructureType<?>>
      STRUCTURE_TYPES =
          DeferredRegister.create(
              Registries.STRUCTURE_TYPE, "legendarybosses");

  public static final DeferredRegister<StructurePieceType>
      STRUCTURE_PIECES =
          DeferredRegister.create(
              Registries.STRUCTURE_PIECE, "legendarybosses");

  /**
   * The inner lambda implements codec(), the single method of StructureType. The cast tells the
   * compiler which functional interface the lambda targets.
   */
  public static final DeferredHolder<
          StructureType<?>,
          StructureType<MonumentStructure>>
      MONUMENT =
          STRUCTURE_TYPES.register(
              "monument",
              () ->
                  (StructureType<MonumentStructure>)
                      () ->
                          MonumentStructure.CODEC);

  /**
   * ContextlessType builds a piece from the saved CompoundTag alone, so MonumentPiece must have a
   * constructor that takes just that tag. It shares the name "monument" with the structure type,
   * but the two live in different registries, so they do not clash.
   */
  public static final DeferredHolder<
          StructurePieceType,
          StructurePieceType>
      MONUMENT_PIECE =
          STRUCTURE_PIECES.register(
              "monument",
              () ->
                  (StructurePieceType.ContextlessType)
                      MonumentPiece::new);

  /**
   * Points at legendarybosses:monument in the structure registry, which is a third registry
   * separate from the type and piece registries above.
   */
  public static final ResourceKey<Structure>
      MONUMENT_KEY =
          ResourceKey.create(
              Registries.STRUCTURE,
              ResourceLocation.fromNamespaceAndPath("legendarybosses", "monument"));
}
