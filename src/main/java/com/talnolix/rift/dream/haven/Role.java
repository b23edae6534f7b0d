package com.talnolix.rift.dream.haven;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/** A Haven role: its key, its {@code counter} block and two station blocks. */
public enum Role {
    /**
     * The constructor takes the key, then the counter block, then stationA and stationB, so the
     * block columns keep that order; reordering them changes which block plays which part.
     */
    SMITH("smith", Blocks.f_50625_, Blocks.f_50322_, Blocks.f_50620_),
    ARMORER("armorer", Blocks.f_50620_, Blocks.f_50623_, Blocks.f_50322_),
    ARTISAN("artisan", Blocks.f_50091_, Blocks.f_50617_, Blocks.f_50679_),
    MERCHANT("merchant", Blocks.f_50618_, Blocks.f_50087_, Blocks.f_50618_),
    PROVISIONER("provisioner", Blocks.f_50619_, Blocks.f_50618_, Blocks.f_50715_),
    WEAVER("weaver", Blocks.f_50617_, Blocks.f_50078_, Blocks.f_50624_);

    public final String key;
    public final Block counter;
    public final Block stationA;
    public final Block stationB;

    Role(String key, Block counter, Block a, Block b) {
        this.key = key; this.counter = counter; this.stationA = a; this.stationB = b;
    }

    /**
     * For example, SMITH gives "haven_smith".
     */
    public String entityName() { return "haven_" + key; }

    /** Whether this is one of the crafting roles: smith, armorer or artisan. */
    public boolean crafter() { return this == SMITH || this == ARMORER || this == ARTISAN; }
}
