// Example caller: sends <message> to the default group, to <group> and to <user>, then exits.
public class Example {
    public static void main(String[] args) {
        // Positional arguments: args[0] is the group, args[1] the user, args[2] the message.
        bot.sendGroup(args[2]);
        bot.sendGroup(args[2], args[0]);
        bot.sendUser(args[2], args[1]);
        // Shut down background threads so the JVM can exit promptly.
        bot.configScheduled.shutdown();
        bot.okhttp.dispatcher().executorService().shutdown();
    }
}
