/* Replacement for Vault: the Economy interface and its responses, and an in-memory economy a host can register. */
package standin;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import net.milkbowl.vault.economy.EconomyResponse.ResponseType;
import org.bukkit.OfflinePlayer;

/** Balances in memory, each at most [cap]. */
public class MemoryEconomy implements Economy {
    private final String name;
    private final double cap;
    private final Map<UUID, Double> balances = new HashMap<>();

    public MemoryEconomy(String name, double cap) {
        this.name = name;
        this.cap = cap;
    }

    /**
     * Only the name, balance, deposit and withdraw calls are implemented here, whereas Vault's
     * Economy interface also declares account, formatting, currency-name and bank methods.
     */
    public String getName() { return name; }
    public double getBalance(OfflinePlayer p) { return balances.getOrDefault(p.getUniqueId(), 0.0); }

    public EconomyResponse depositPlayer(OfflinePlayer p, double amount) {
        double now = getBalance(p);
        if (amount < 0) return new EconomyResponse(0, now, ResponseType.FAILURE, "Cannot deposit negative funds");
        if (now + amount > cap) return new EconomyResponse(0, now, ResponseType.FAILURE, "that would pass the balance cap of " + cap);
        balances.put(p.getUniqueId(), now + amount);
        return new EconomyResponse(amount, now + amount, ResponseType.SUCCESS, null);
    }

    public EconomyResponse withdrawPlayer(OfflinePlayer p, double amount) {
        double now = getBalance(p);
        if (amount < 0 || amount > now) return new EconomyResponse(0, now, ResponseType.FAILURE, "Insufficient funds");
        balances.put(p.getUniqueId(), now - amount);
        return new EconomyResponse(amount, now - amount, ResponseType.SUCCESS, null);
    }
}
