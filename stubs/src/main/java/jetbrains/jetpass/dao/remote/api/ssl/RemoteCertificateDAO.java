// Stand-in for the Hub client library's trusted certificates DAO.
package jetbrains.jetpass.dao.remote.api.ssl;

import java.util.List;
import jetbrains.jetpass.api.ssl.Certificate;
import jetbrains.jetpass.client.accounts.BaseAccountsClient;
import jetbrains.jetpass.dao.remote.api.RemoteDAO;
import jetbrains.jetpass.rest.dto.CertificateJSON;

public class RemoteCertificateDAO extends RemoteDAO<Certificate> {
    public RemoteCertificateDAO(BaseAccountsClient client) { super(client, "certificates", "certificate", CertificateJSON.class); }

    public List<Certificate> getByName(String name) { return items("name: {" + name + "}"); }
}
