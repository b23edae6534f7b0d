// Stand-in for Forge: only the members this mod calls.
package net.minecraftforge.event;

import com.mojang.brigadier.ParseResults;
import net.minecraft.commands.CommandSourceStack;

/** A parsed command about to run: listeners may replace the parse results; cancelling skips it. */
@net.minecraftforge.eventbus.api.Cancelable
public class CommandEvent extends net.minecraftforge.eventbus.api.Event {
    private ParseResults<CommandSourceStack> parse;
    private Throwable exception;
    public CommandEvent(ParseResults<CommandSourceStack> parse) { this.parse = parse; }
    public ParseResults<CommandSourceStack> getParseResults() { return parse; }
    public void setParseResults(ParseResults<CommandSourceStack> parse) { this.parse = parse; }
    public Throwable getException() { return exception; }
    public void setException(Throwable exception) { this.exception = exception; }
}
