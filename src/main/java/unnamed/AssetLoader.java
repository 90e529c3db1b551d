/*
 * Loads the game's static data from bundled resource files and keeps it in static fields that the
 * rest of the program reads: the world map, an object index whose items are decoded on demand, an
 * enemy index, animation sizes, colours, pets, player states and rebirth definitions. Animation
 * lookups search registered and temporary lists first, then the current WorldScreen's player, map
 * objects, enemies and bullet patterns. A single MIDI player plays music, with the current track,
 * loop count and volume index remembered so it can be resumed. The object, enemy and world-map
 * lookups read arrays that their matching load methods fill, so those loads must run first.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class AssetLoader {

  /** 1: the map view follows cameraTarget (TileMap.updateCamera); 2: a script moves it. */
  public static int cameraMode = 2;
  public static Positioned cameraTarget = null;
  public static boolean suspended = false;
  public static Image fontImage = null;
  public static int fontSize = 0;
  public static Image whiteNumbers = null;
  public static int whiteNumberWidth = 0;
  public static Image greenNumbers = null;
  public static int greenNumberWidth = 0;
  public static Image redNumbers = null;
  public static Image damageNumbers = null;
  public static int damageNumberWidth = 0;
  public static Image critNumbers = null;
  public static int critNumberWidth = 0;
  public static Image arrowImage = null;
  public static Image skinImage = null;
  public static Image shadowImage = null;
  public static Image overlayImage = null;
  public static Image buttonImage = null;
  public static Image comboImage = null;
  /**
   * Searched before tempAnimations by findPart and findAnimation; null arguments are never added
   * here.
   */
  private static SpriteList registeredAnimations = new SpriteList();
  /**
   * Emptied by clearTempAnimations, so anything added with addTempAnimation can be found only
   * until then.
   */
  private static SpriteList tempAnimations = new SpriteList();
  /**
   * Sprites cached by name by getOrCreateComponent and released together by disposeComponents.
   */
  private static SpriteList cachedComponents = new SpriteList();
  /**
   * Filled by loadAnimationTable and searched by name in findAnimationDef; null until that load
   * succeeds.
   */
  private static AnimationDef[] animationTable = null;
  public static int mapWidth = 0;
  public static int mapHeight = 0;
  /**
   * One row of three signed bytes per map entry, at the same index as mapNames and mapNeighbours.
   */
  public static int[][] mapNodes = null;
  public static int[][] mapPortals = null;
  public static String[] mapNames = null;
  /**
   * Pairs of key and level read by getLevelForKey, which returns the level of the first pair whose
   * key matches.
   */
  private static int[][] levelLookup = null;
  public static byte[][] mapNeighbours = null;
  /**
   * Items already decoded from objectData, kept sorted by ascending item id so binarySearchCached
   * can find them; it grows by one entry for each newly decoded item.
   */
  private static Item[] objectCache = null;
  /**
   * Item ids searched with DrawUtil.binarySearchShort; the offset at the same position in
   * objectIndexOffsets is where that item's bytes begin in objectData.
   */
  private static short[] objectIndexIds = null;
  private static int[] objectIndexOffsets = null;
  private static byte[] objectData = null;
  /**
   * At most one player exists at a time; stopMusic closes it and sets this to null, which
   * playMusic and setMusicVolume take as no music playing.
   */
  private static Player midiPlayer = null;
  /**
   * Minus one means no track chosen yet, and resumeMusic does nothing while it is negative.
   */
  private static int currentMidiId = -1;
  private static int currentMidiLoops = -1;
  /**
   * Parallel to enemyOffsets; loadEnemyDefinition scans every entry, so these ids need not be
   * sorted.
   */
  private static short[] enemyIndexIds = null;
  private static int[] enemyOffsets = null;
  private static byte[] enemyData = null;
  /**
   * Levels on the 0 to 100 scale of VolumeControl.setLevel; playMusic and setMusicVolume stop the
   * music when the chosen level is 0.
   */
  public static final int[] volumeLevels = new int[] { 0, 30, 60, 100 };
  // Full volume: nothing in the game changes the index, and at 0 no music would ever play.
  public static int currentVolumeIndex = 3;

  /**
   * Reads /worldMap.dat in this order: map width, height, entry count, then three node bytes and
   * a UTF name per entry, then four neighbour bytes per entry, then portals of three bytes each, then
   * pairs of level-lookup bytes. Each count is a signed byte, so a value above 127 reads as
   * negative and the array allocation throws.
   */
  public static void loadWorldMap() {
    InputStream stream = null;
    DataInputStream input = null;

    try {
      // "".getClass() is String.class, used only to resolve the absolute resource path from the
      // root of the application's resources.
      stream = "".getClass().getResourceAsStream("/worldMap.dat");
      if (stream == null) {
        // With no resource every map field keeps its earlier value.
        return;
      }

      input = new DataInputStream(stream);
      // readByte is signed, so width and height range from -128 to 127.
      mapWidth = input.readByte();
      mapHeight = input.readByte();
      int count = input.readByte();
      mapNodes = new int[count][3];
      mapNames = new String[count];
      mapNeighbours = new byte[count][4];

      int i;
      int j;
      for (i = 0; i < count; ++i) {
        for (j = 0; j < 3; ++j) {
          mapNodes[i][j] = input.readByte();
        }

        mapNames[i] = input.readUTF();
      }

      for (i = 0; i < count; ++i) {
        // readFully reads on until all four bytes are in, as a single read may return fewer.
        input.readFully(mapNeighbours[i]);
      }

      count = input.readByte();
      mapPortals = new int[count][3];

      for (i = 0; i < count; ++i) {
        for (j = 0; j < 3; ++j) {
          mapPortals[i][j] = input.readByte();
        }
      }

      count = input.readByte();
      levelLookup = new int[count][2];

      for (i = 0; i < count; ++i) {
        levelLookup[i][0] = input.readByte();
        levelLookup[i][1] = input.readByte();
      }
    } catch (Exception e) {
      // A failure part way through leaves the arrays allocated before it in place, partly filled,
      // while later ones keep their earlier values.
      e.printStackTrace();
    } finally {
      // Closing in finally runs on the normal, early-return and exception paths alike.
      DrawUtil.closeInput(input);
      DrawUtil.closeInput(stream);
    }

  }

  /**
   * Null is ignored, so the lists hold no null added through this method.
   */
  public static void registerAnimation(Animation animation) {
    if (animation != null) {
      registeredAnimations.add(animation);
    }
  }

  /**
   * Searches in a fixed order and returns the first match: registered animations, temporary
   * animations, the player's, then those of the map objects and the enemies. Only animations
   * whose type equals type are asked. A blank or null name returns null.
   */
  public static AnimationPart findPart(String name, byte type) {
    if (name == null || name.trim().length() == 0) {
      return null;
    } else {
      // reset restarts the list's shared cursor at the first entry before each scan.
      registeredAnimations.reset();

      AnimationPart found;
      Animation animation;
      while (registeredAnimations.hasNext()) {
        animation = (Animation)registeredAnimations.next();
        if (animation != null && animation.getType() == type) {
          found = animation.findByName(name);
          if (found != null) {
            return found;
          }
        }
      }

      tempAnimations.reset();

      while (tempAnimations.hasNext()) {
        animation = (Animation)tempAnimations.next();
        if (animation != null && animation.getType() == type) {
          found = animation.findByName(name);
          if (found != null) {
            return found;
          }
        }
      }

      if (WorldScreen.instance == null) {
        return null;
      } else {
        // The player is searched before map objects and enemies, so a player part wins when two
        // share a name.
        found = findPartInMover(name, WorldScreen.instance.player, type);
        if (found != null) {
          return found;
        } else {
          if (WorldScreen.instance.map != null) {
            found = findPartInArray(name, WorldScreen.instance.map.mapObjects, type);
            if (found != null) {
              return found;
            }

            found = findPartInArray(name, WorldScreen.instance.map.enemies, type);
            if (found != null) {
              return found;
            }
          }

          return null;
        }
      }
    }
  }

  private static AnimationPart findPartInArray(String name, Mover[] movers, byte type) {
    if (movers != null && name != null && name.trim().length() != 0) {
      // The scan runs from the last element to the first, so with duplicate names the highest
      // index wins.
      for (int i = movers.length - 1; i >= 0; --i) {
        AnimationPart found = findPartInMover(name, movers[i], type);
        if (found != null) {
          return found;
        }
      }

      return null;
    } else {
      return null;
    }
  }

  private static AnimationPart findPartInMover(String name, Mover mover, byte type) {
    if (mover != null && name != null && name.trim().length() != 0) {
      Animation animation = mover.animation;
      if (animation == null) {
        return null;
      } else if (animation.getType() != type) {
        return null;
      } else {
        return animation.findByName(name);
      }
    } else {
      return null;
    }
  }

  /**
   * Uses the same search order as findPart, ignoring type, and also checks the world's bullet patterns.
   * Entries in registeredAnimations and tempAnimations are dereferenced without a null check, so a
   * null entry there would throw.
   */
  public static Animation findAnimation(String name) {
    if (name != null && name.trim().length() != 0) {
      registeredAnimations.reset();

      while (registeredAnimations.hasNext()) {
        Animation animation = (Animation)registeredAnimations.next();
        // Match is by exact, case-sensitive name; unlike findPart, the animation type is not
        // checked.
        if (animation.getName().equals(name)) {
          return animation;
        }
      }

      tempAnimations.reset();

      while (tempAnimations.hasNext()) {
        Animation animation = (Animation)tempAnimations.next();
        if (animation.getName().equals(name)) {
          return animation;
        }
      }

      if (WorldScreen.instance == null) {
        return null;
      } else {
        Animation found = findAnimationInMover(name, WorldScreen.instance.player);
        if (found != null) {
          return found;
        } else {
          if (WorldScreen.instance.map != null) {
            found = findAnimationInArray(name, WorldScreen.instance.map.mapObjects);
            if (found != null) {
              return found;
            }

            found = findAnimationInArray(name, WorldScreen.instance.map.enemies);
            if (found != null) {
              return found;
            }
          }

          // Bullet patterns are searched only here and last, after every mover.
          if (WorldScreen.instance.bulletPatterns != null) {
            SpriteList patterns = WorldScreen.instance.bulletPatterns;
            patterns.reset();

            while (patterns.hasNext()) {
              // Every entry in the list is cast to BulletPattern.
              Animation animation = ((BulletPattern)patterns.next()).animation;
              if (animation != null && animation.getName().equals(name)) {
                return animation;
              }
            }
          }

          return null;
        }
      }
    } else {
      return null;
    }
  }

  private static Animation findAnimationInMover(String name, Mover mover) {
    if (name != null && name.trim().length() != 0 && mover != null) {
      Animation animation = mover.animation;
      return animation != null && animation.getName().equals(name) ? animation : null;
    } else {
      return null;
    }
  }

  private static Animation findAnimationInArray(String name, Mover[] movers) {
    if (name != null && name.trim().length() != 0 && movers != null) {
      for (int i = movers.length - 1; i >= 0; --i) {
        // Array elements are not null-checked here, unlike in findPartInArray.
        Animation animation = movers[i].animation;
        if (animation != null && animation.getName().equals(name)) {
          return animation;
        }
      }

      return null;
    } else {
      return null;
    }
  }

  public static PlayerState[] loadPlayerStates() {
    InputStream stream = null;
    DataInputStream input = null;

    try {
      stream = "".getClass().getResourceAsStream("/ao_c.dat");
      if (stream == null) {
        return null;
      } else {
        input = new DataInputStream(stream);
        int count = input.readByte();
        return readPlayerStates(input, count);
      }
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    } finally {
      DrawUtil.closeInput(input);
      DrawUtil.closeInput(stream);
    }
  }

  private static PlayerState[] readPlayerStates(DataInputStream input, int count) throws IOException {
    PlayerState[] states = new PlayerState[count];

    for (int i = 0; i < count; ++i) {
      PlayerState state = new PlayerState();
      state.load(input);
      states[i] = state;
    }

    return states;
  }

  private static Item getTypedObject(int id, byte kind) {
    Item item = getObjectById(id);
    return item != null && item.getKind() == kind ? item : null;
  }

  public static Item getObjectById(int id) {
    // A cache hit returns the shared decoded instance; a miss decodes from objectData and inserts
    // the result so the next lookup hits the cache.
    Object cached = binarySearchCached(objectCache, id);
    if (cached == null) {
      int index = DrawUtil.binarySearchShort(objectIndexIds, id);
      if (index < 0) {
        return null;
      }

      int offset = objectIndexOffsets[index];
      // The stream runs from this item's offset to the end of the data; readObject consumes only
      // as many bytes as the item's read takes.
      ByteArrayInputStream bytes = new ByteArrayInputStream(objectData, offset, objectData.length - offset);
      DataInputStream input = new DataInputStream(bytes);
      Item item = readObject(input);
      DrawUtil.closeInput(bytes);
      DrawUtil.closeInput(input);
      // A failed decode gives null, which insertSorted leaves out, so a later call for the same id
      // tries the decode again.
      objectCache = insertSorted(objectCache, item);
      cached = item;
    }

    return (Item)cached;
  }

  public static Item getResolvedObject(int id) {
    return wrapObject(getObjectById(id));
  }

  public static Item wrapObject(Item item) {
    if (item == null) {
      return null;
    } else {
      // Kinds 4 and 5 return a fresh Weapon or Armor around the cached type on each call; every
      // other kind returns the cached item itself, so any change to it is seen by all later
      // lookups.
      switch(item.kind) {
        case 4:
          return new Weapon((WeaponType)item);
        case 5:
          return new Armor((ArmorType)item);
        default:
          return item;
      }
    }
  }

  private static Item readObject(DataInputStream input) {
    if (input == null) {
      return null;
    } else {
      Item item = null;

      try {
        byte type = input.readByte();
        // A type byte outside 1 to 8 leaves item null, so the read below throws and the catch
        // returns null.
        switch(type) {
          case 1:
            item = new ConsumableItem();
            break;
          case 2:
            item = new KeyItem();
            break;
          case 3:
            item = new ExpItem();
            break;
          case 4:
            item = new WeaponType();
            break;
          case 5:
            item = new ArmorType();
            break;
          case 6:
            item = new Enhancement();
            break;
          case 7:
            item = new Accessory();
            break;
          case 8:
            item = new SkillType();
            break;
          default:
            String message = StringTable.get(135);
            message = (new StringBuffer()).append(message).append(type).toString();
        }

        item.read(input);
        return item;
      } catch (Exception e) {
        e.printStackTrace();
        return null;
      }
    }
  }

  // Binary search over the cache, which is kept sorted by item id.
  private static Object binarySearchCached(Item[] items, int id) {
    if (items == null) {
      return null;
    } else {
      int low = 0;
      int high = items.length - 1;

      while (low <= high) {
        // Example with ids 3, 5, 9 and id 9: mid 1 holds 5, which is smaller, so low becomes 2;
        // mid 2 then holds 9 and is returned.
        int mid = (low + high) / 2;
        if (items[mid].getItemId() == id) {
          return items[mid];
        }

        if (items[mid].getItemId() < id) {
          low = mid + 1;
        } else {
          high = mid - 1;
        }
      }

      return null;
    }
  }

  /**
   * Always returns a new array one longer than the old one, leaving the passed array unchanged.
   */
  private static Item[] insertSorted(Item[] items, Item item) {
    if (item == null) {
      return items;
    } else {
      Item[] result;
      if (items == null) {
        result = new Item[1];
        result[0] = item;
      } else {
        result = new Item[items.length + 1];
        int i;

        // Example: inserting id 5 into ids 3, 9 copies 3, stops at 9, puts 5 at index 1, then
        // shifts 9 to index 2. An equal id stops the copy, so the new item goes before existing
        // items with that id.
        for (i = 0; i < items.length && items[i].getItemId() < item.getItemId(); ++i) {
          result[i] = items[i];
        }

        result[i] = item;
        ++i;

        while (i < result.length) {
          result[i] = items[i - 1];
          ++i;
        }
      }

      return result;
    }
  }

  public static void stopMusic() {
    if (midiPlayer == null) {
      return;
    }
    try {
      // Stop, deallocate and close follow the player life cycle; if any of them throws, midiPlayer
      // is not set to null and still refers to the old player.
      midiPlayer.stop();
      midiPlayer.deallocate();
      midiPlayer.close();
      midiPlayer = null;
    } catch (Exception e) {
      e.printStackTrace();
    }

  }

  public static void resumeMusic() {
    try {
      if (currentMidiId < 0) {
        return;
      }

      // With the same track and a live player, playMusic changes nothing, so the start below
      // restarts a stopped player; if there is no player, playMusic creates and starts one.
      playMusic(currentMidiId, currentMidiLoops, currentVolumeIndex);
      if (midiPlayer != null) {
        midiPlayer.start();
      }
    } catch (Exception e) {
      e.printStackTrace();
      stopMusic();
    }

  }

  public static void playMusic(int midiId, int loopCount, int volumeIndex) {
    InputStream stream = null;

    try {
      // An index outside 0 to 3 throws here; the catch prints it and no state changes.
      int level = volumeLevels[volumeIndex];
      if (midiId < 0) {
        stopMusic();
        // Returns before the track fields are set, so resumeMusic and setMusicVolume still use the
        // previous track.
        return;
      }

      if (level <= 0) {
        // At level 0 the player is closed, but the track, loops and index below are still recorded
        // so a later volume rise can replay them.
        stopMusic();
      } else if (midiId != currentMidiId || midiPlayer == null) {
        if (midiPlayer != null) {
          stopMusic();
        }

        stream = "".getClass().getResourceAsStream((new StringBuffer()).append("/midi/").append(midiId).append(".mid").toString());
        if (stream == null) {
          // A missing file returns before the track fields are updated.
          return;
        }

        midiPlayer = Manager.createPlayer(stream, "audio/midi");
        midiPlayer.addPlayerListener(new MidiListener());
        // prefetch brings the player to the prefetched state, in which its controls are available
        // to getControl and the loop count can still be set.
        midiPlayer.prefetch();
        // In the media API a loop count of -1 plays the track without end.
        midiPlayer.setLoopCount(loopCount);
        VolumeControl control = (VolumeControl)midiPlayer.getControl("VolumeControl");
        control.setLevel(level);
        midiPlayer.start();
      }

      currentMidiId = midiId;
      currentMidiLoops = loopCount;
      currentVolumeIndex = volumeIndex;
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      DrawUtil.closeInput(stream);
    }

  }

  public static void setMusicVolume(int volumeIndex) {
    // An index outside 0 to 3 throws here, and nothing in this method catches it.
    int level = volumeLevels[volumeIndex];
    currentVolumeIndex = volumeIndex;
    if (midiPlayer != null) {
      if (level <= 0) {
        stopMusic();
        return;
      }

      VolumeControl control = (VolumeControl)midiPlayer.getControl("VolumeControl");
      control.setLevel(level);
    } else if (midiPlayer == null) {
      // Example: after volume 0 closed the player, choosing index 2 recreates the last track at
      // level 60, looping without end; with no track chosen, playMusic only calls stopMusic.
      playMusic(currentMidiId, -1, volumeIndex);
    }

  }

  public static void loadObjectIndex() {
    InputStream stream = "".getClass().getResourceAsStream("/ao_i.dat");
    if (stream == null) {
      return;
    }

    DataInputStream input = new DataInputStream(stream);

    try {
      // A count of zero or less returns and leaves the previous index and data in place.
      int count = input.readInt();
      if (count <= 0) {
        return;
      }

      objectIndexIds = new short[count];
      objectIndexOffsets = new int[count];

      for (int i = 0; i < count; ++i) {
        // Each entry is a two-byte id followed by a four-byte offset into the data block read
        // after the table.
        objectIndexIds[i] = input.readShort();
        objectIndexOffsets[i] = input.readInt();
      }

      count = input.readInt();
      objectData = new byte[count];
      // One read call may return fewer bytes than requested, so readFully reads on to the end.
      input.readFully(objectData);
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      DrawUtil.closeInput(stream);
      DrawUtil.closeInput(input);
    }

  }

  /**
   * Applies every index entry whose id equals enemy.typeId, in order, so later matches overwrite
   * earlier ones. loadEnemyIndex must have run first, since a null index throws here.
   */
  public static void loadEnemyDefinition(Enemy enemy) {
    if (enemy == null) {
      return;
    }

    for(int i = 0; i < enemyIndexIds.length; ++i) {
      if (enemyIndexIds[i] == enemy.typeId) {
        // Each match starts its own stream at its offset and runs to the end of the data, so
        // readFrom decides how many bytes it reads.
        ByteArrayInputStream bytes = new ByteArrayInputStream(enemyData, enemyOffsets[i], enemyData.length - enemyOffsets[i]);
        DataInputStream input = new DataInputStream(bytes);

        try {
          enemy.readFrom(input);
        } catch (Exception e) {
          e.printStackTrace();
          return;
        } finally {
          DrawUtil.closeInput(bytes);
          DrawUtil.closeInput(input);
        }
      }
    }
  }

  /**
   * After this, loadEnemyIndex must run again before the next loadEnemyDefinition.
   */
  public static void clearEnemyIndex() {
    enemyData = null;
    enemyIndexIds = null;
    enemyOffsets = null;
  }

  public static void loadEnemyIndex() {
    InputStream stream = null;
    DataInputStream input = null;

    try {
      stream = "".getClass().getResourceAsStream("/ao_m.dat");
      if (stream == null) {
        return;
      }

      input = new DataInputStream(stream);
      // A negative short count makes the array allocation throw, which the catch prints.
      short count = input.readShort();
      enemyIndexIds = new short[count];
      enemyOffsets = new int[count];

      for (int i = 0; i < count; ++i) {
        enemyIndexIds[i] = input.readShort();
        enemyOffsets[i] = input.readInt();
      }

      int dataLength = input.readInt();
      enemyData = new byte[dataLength];
      input.readFully(enemyData);
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      DrawUtil.closeInput(stream);
      DrawUtil.closeInput(input);
    }

  }

  public static void saveGame(WorldScreen screen) {
    if (screen != null) {
      // cacheMapData runs before saveState takes the snapshot, which is stored under the record
      // name "wsz" that loadGame reads back.
      screen.cacheMapData();
      DrawUtil.saveRecord("wsz", screen.saveState().toBytes());
    }
  }

  public static SaveState loadGame() {
    byte[] data = DrawUtil.loadRecord("wsz");
    if (data == null) {
      return null;
    } else {
      ByteArrayInputStream bytes = new ByteArrayInputStream(data);
      DataInputStream input = new DataInputStream(bytes);
      // Decoding is left to SaveState.read; the streams are closed only after it returns.
      SaveState save = SaveState.read(input);
      DrawUtil.closeInput(bytes);
      DrawUtil.closeInput(input);
      return save;
    }
  }

  public static String getLevelName(int level) {
    // Levels 0 to 3 map to string ids 121 to 124; any other value yields "error:" and the number,
    // for example 7 gives "error:7".
    switch(level) {
      case 0:
        return StringTable.get(121);
      case 1:
        return StringTable.get(122);
      case 2:
        return StringTable.get(123);
      case 3:
        return StringTable.get(124);
      default:
        return (new StringBuffer()).append("error:").append(level).toString();
    }
  }

  public static Pet findPet(int id) {
    // The whole pet file is read and decoded on each call, then the first pet with a matching id
    // is returned.
    Pet[] pets = loadPets();

    for(int i = 0; i < pets.length; ++i) {
      if (pets[i].id == id) {
        return pets[i];
      }
    }

    return null;
  }

  private static Pet[] loadPets() {
    InputStream stream = null;
    DataInputStream input = null;

    try {
      stream = "".getClass().getResourceAsStream("/ao_pet.dat");
      if (stream == null) {
        return null;
      } else {
        input = new DataInputStream(stream);
        int count = input.readByte();
        return readPets(input, count);
      }
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    } finally {
      DrawUtil.closeInput(input);
      DrawUtil.closeInput(stream);
    }
  }

  private static Pet[] readPets(DataInputStream input, int count) throws IOException {
    Pet[] pets = new Pet[count];

    for (int i = 0; i < count; ++i) {
      Pet pet = new Pet();
      pet.load(input);
      pets[i] = pet;
    }

    return pets;
  }

  public static WornItem getWornItem(int id) {
    Item item = getObjectById(id);
    if (item == null) {
      return null;
    } else if (item instanceof WeaponType) {
      return new Weapon((WeaponType)item);
    } else if (item instanceof ArmorType) {
      return new Armor((ArmorType)item);
    } else {
      return item instanceof WornItem ? (WornItem)item : null;
    }
  }

  public static WeaponType getWeaponType(int id) {
    // Both checks must pass: the item kind must be 4 and the object must be a WeaponType.
    Item item = getTypedObject(id, (byte)4);
    if (item == null) {
      return null;
    } else {
      return item instanceof WeaponType ? (WeaponType)item : null;
    }
  }

  public static ArmorType getArmorType(int id) {
    Object item = getTypedObject(id, (byte)5);
    if (item == null) {
      return null;
    } else {
      return item instanceof ArmorType ? (ArmorType)item : null;
    }
  }

  public static Enhancement getEnhancement(int id) {
    Item item = getTypedObject(id, (byte)6);
    if (item == null) {
      return null;
    } else {
      return item instanceof Enhancement ? (Enhancement)item : null;
    }
  }

  public static SkillType getSkillType(int id) {
    Object item = getTypedObject(id, (byte)8);
    if (item == null) {
      return null;
    } else {
      return item instanceof SkillType ? (SkillType)item : null;
    }
  }

  public static Skill createSkill(int id, int count) {
    SkillType type = getSkillType(id);
    return type == null ? null : new Skill(type, 1);
  }

  public static Object findRoleHead(int id) {
    // Example: id 3 asks Animation.load for "r_head3".
    String name = (new StringBuffer()).append("r_head").append(id).toString();
    return Animation.load(name);
  }

  public static AnimationDef findAnimationDef(String name) {
    if (animationTable == null) {
      return null;
    } else {
      // Linear scan that returns the first entry whose name matches exactly.
      for(int i = 0; i < animationTable.length; ++i) {
        if (animationTable[i].name.equals(name)) {
          return animationTable[i];
        }
      }

      return null;
    }
  }

  public static void loadAnimationTable() {
    InputStream stream = null;
    DataInputStream input = null;

    try {
      stream = "".getClass().getResourceAsStream("/ao_ani.dat");
      if (stream == null) {
        return;
      }

      input = new DataInputStream(stream);
      int count = input.readByte();
      // The array is created only on the first load; later loads write into the existing array.
      if (animationTable == null) {
        animationTable = new AnimationDef[count];
      }

      for(int i = 0; i < count; ++i) {
        AnimationDef def = new AnimationDef();
        def.name = input.readUTF();
        // Width and height are signed bytes, so each ranges from -128 to 127.
        def.width = input.readByte();
        def.height = input.readByte();
        animationTable[i] = def;
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      DrawUtil.closeInput(input);
      DrawUtil.closeInput(stream);
    }

  }

  public static Enhancement[] loadRebirthDefs() {
    InputStream stream = null;
    DataInputStream input = null;
    Enhancement[] defs = null;

    try {
      stream = "".getClass().getResourceAsStream("/ao_reb.dat");
      if (stream == null) {
        return null;
      }

      input = new DataInputStream(stream);
      int count = input.readByte();
      defs = new Enhancement[count];

      for(int i = 0; i < count; ++i) {
        Enhancement def = new Enhancement();
        // If a read fails, the array is still returned, with null in every slot from the failing
        // entry on.
        def.readVersionedFrom(input);
        defs[i] = def;
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      DrawUtil.closeInput(input);
      DrawUtil.closeInput(stream);
    }

    return defs;
  }

  public static void loadColorTable() {
    InputStream stream = "".getClass().getResourceAsStream("/ao_color.dat");
    if (stream == null) {
      return;
    }

    DataInputStream input = new DataInputStream(stream);

    try {
      // The format of the colour file is read entirely by Colors.load.
      Colors.load(input);
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      DrawUtil.closeInput(stream);
      DrawUtil.closeInput(input);
    }

  }

  public static int getLevelForKey(int key) {
    // Reads the table loadWorldMap fills; if no key matches, the result is -1.
    for(int i = 0; i < levelLookup.length; ++i) {
      if (levelLookup[i][0] == key) {
        return levelLookup[i][1];
      }
    }

    return -1;
  }

  public static void addTempAnimation(Animation animation) {
    if (animation != null) {
      tempAnimations.add(animation);
    }
  }

  public static void clearTempAnimations() {
    tempAnimations.clear();
  }

  public static Sprite findComponent(String name) {
    if (name == null || name.trim().length() == 0) {
      return null;
    }

    cachedComponents.reset();
    while (cachedComponents.hasNext()) {
      Sprite sprite = (Sprite)cachedComponents.next();
      if (sprite != null && name.equals(sprite.getName())) {
        return sprite;
      }
    }

    return null;
  }

  public static Sprite getOrCreateComponent(String name, Image image) {
    if (name == null || name.trim().length() == 0) {
      return null;
    }

    Sprite sprite;
    cachedComponents.reset();
    while (cachedComponents.hasNext()) {
      sprite = (Sprite)cachedComponents.next();
      // The image argument is used only when a sprite is created; on a cache hit the existing
      // sprite is returned and the image is ignored.
      if (sprite != null && sprite.getName().equals(name)) {
        return sprite;
      }
    }

    sprite = new Sprite(name, image);
    if (sprite != null) {
      // Caching the new sprite makes later calls with the same name return this same instance.
      cachedComponents.add(sprite);
    }

    return sprite;
  }

  public static boolean isComponentsEmpty() {
    return cachedComponents.isEmpty();
  }

  public static void disposeComponents() {
    if (!cachedComponents.isEmpty()) {
      int count = cachedComponents.size();
      // Each sprite is disposed before the list is cleared, so later getOrCreateComponent calls
      // build new sprites.
      for(int i = 0; i < count; ++i) {
        ((Sprite)cachedComponents.get(i)).dispose();
      }

      cachedComponents.clear();
    }
  }

  /**
   * The names of the languages, each in its own language; the index is StringTable.language.
   */
  public static String[] languages = new String[] { "English", "简体中文" };
  /**
   * Index into languages, starting with English at 0.
   */
  public static int currentLanguage = 0;

  /**
   * The animation table comes first, because the loading screen loads animations right after.
   */
  public static void initialize() {
    loadAnimationTable();
  }

  /**
   * The colour table, which the language menu at the end of loading draws with.
   */
  public static void loadLocalData() {
    loadColorTable();
  }

  public static void loadFixedData() {
    loadWorldMap();
  }

  public static void loadExtraData() {
    loadObjectIndex();
  }

  public static String getLanguageName(int language) {
    // An index outside the languages array throws.
    return languages[language];
  }

  public static void applyLanguage(int language) {
    // The language must be set before StringTable.load, which loads the strings for the language
    // set here.
    StringTable.language = language;
    StringTable.load();
  }
}
