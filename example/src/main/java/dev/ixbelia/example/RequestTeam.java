package dev.ixbelia.example;

import dev.ixbelia.api.data.Dataset;
import dev.ixbelia.client.Ixbelia;

/**
 * The client side: requests a TEAM from the example supplier, waits for it and prints it. Its
 * settings come from IXBELIA_URL, IXBELIA_ORGANIZATION, IXBELIA_USER_ID and IXBELIA_API_KEY.
 */
public class RequestTeam {

    public static void main(String[] args) {
        Dataset dataset = Ixbelia.newDataset()
                .onEnvironment("dev")
                .fromSupplier("people")
                .item("TEAM")
                .withInput("lead", "Grace")
                .request();
        System.out.println("Requested dataset " + dataset.getRequestId());

        dataset.refreshFromServerWaitFor(60_000);
        TeamOrchestrator.Team team = dataset.outputAs(TeamOrchestrator.Team.class);
        System.out.println("Dataset " + dataset.getStatus() + ": lead " + team.lead + "; members " + team.members);
    }
}
