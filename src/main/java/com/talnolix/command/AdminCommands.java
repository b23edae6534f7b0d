package com.talnolix.command;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.commands.CommandSourceStack;

/**
 * Registers a command tree with the root's requirement moved down onto its direct children,
 * so that selected children can stay open to everyone.
 */
public final class AdminCommands {

    /**
     * Registers {@code root} with every direct child gated by the root's requirement
     * combined with the child's own one.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher,
                                LiteralArgumentBuilder<CommandSourceStack> root) {
        // An empty set means no child is exempt, so every subcommand gets the root's requirement.
        register(dispatcher, root, Set.of());
    }

    /**
     * Same as the two-argument overload, except that children named in
     * {@code openPermissionNodes} are added unchanged, without the root's requirement.
     * The rebuilt root literal itself carries no requirement.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher,
                                LiteralArgumentBuilder<CommandSourceStack> root, Set<String> openPermissionNodes) {
        // The requirement is read before rebuilding because the new root literal is created
        // without one. Otherwise a single failing root check would hide the open children too.
        Predicate<CommandSourceStack> gate = root.getRequirement();
        LiteralArgumentBuilder<CommandSourceStack> out = LiteralArgumentBuilder.literal(root.getLiteral());
        if (root.getCommand() != null) {
            Command<CommandSourceStack> rootCommand = root.getCommand();
            out.executes(ctx -> {
                if (!gate.test(ctx.getSource())) {
                    throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownCommand().create();
                }
                return rootCommand.run(ctx);
            });
        }
        for (CommandNode<CommandSourceStack> child : root.getArguments()) {
            // Open children are reused as they are and keep only their own requirement. That is
            // why the level-2 check on the target argument under "info" still applies.
            if (openPermissionNodes.contains(child.getName())) {
                out.then(child);
                continue;
            }
            // The builder copy does not carry the children, so they are re-attached one by one
            // below. The copy's requirement is replaced with the combined one.
            ArgumentBuilder<CommandSourceStack, ?> copy = child.createBuilder();
            Predicate<CommandSourceStack> own = child.getRequirement();
            // Both checks must pass: the root's requirement first, then the child's own.
            copy.requires(src -> gate.test(src) && own.test(src));
            for (CommandNode<CommandSourceStack> grandchild : child.getChildren()) {
                copy.then(grandchild);
            }
            out.then(copy);
        }
        dispatcher.register(out);
    }

    private AdminCommands() {
    }
}
