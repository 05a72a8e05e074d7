// Stand-in for the Hub client library's trusted certificates client.
package jetbrains.jetpass.client.accounts;

import jetbrains.jetpass.client.BaseFilter;
import jetbrains.jetpass.client.resource.Rest;
import jetbrains.jetpass.rest.dto.CertificateJSON;

public class CertificateClient extends HubResource<CertificateJSON> {
    public CertificateClient(Rest rest) { super(rest, "certificates", CertificateJSON.class); }

    public Page.CertificatePage getCertificatePage(BaseFilter filter, Partial<?> partial) { return page(filter, new Page.CertificatePage()); }

    public CertificateJSON getCertificate(String id, Partial<?> partial) { return find(id); }

    public CertificateJSON createCertificate(CertificateJSON certificate, Partial<?> partial) { return create(certificate); }

    public CertificateJSON updateCertificate(String id, CertificateJSON certificate) { return update(id, certificate); }

    public void deleteCertificate(String id) { remove(id); }
}
